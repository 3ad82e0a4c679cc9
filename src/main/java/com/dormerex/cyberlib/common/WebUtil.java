package com.dormerex.cyberlib.common;

import com.dormerex.cyberlib.async.IASyncTaskCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebUtil {

    /**
     * The cookies of every Set-Cookie header of the response, in header order.
     */
    public static List<HttpCookie> getCookies(Response response) {
        List<HttpCookie> cookies = new ArrayList<>();
        for (String header : response.headers("Set-Cookie")) {
            cookies.addAll(HttpCookie.parse(header));
        }
        return cookies;
    }

    /**
     * Reads the whole response body; an empty array when there is no body. A non-null listener
     * gets progressUpdate(bytesRead, contentLength) after each chunk, on the reading thread
     * (contentLength is -1 when unknown).
     */
    public static byte[] getResponseBodyBytes(Response response, IASyncTaskCallback listener) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            return new byte[0];
        }
        int total = (int) body.contentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try (InputStream in = body.byteStream()) {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (listener != null) {
                    listener.progressUpdate(out.size(), total);
                }
            }
        }
        return out.toByteArray();
    }
}
