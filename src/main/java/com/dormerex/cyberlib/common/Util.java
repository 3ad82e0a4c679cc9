package com.dormerex.cyberlib.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits per byte, no separators: {0x01, 0x0F} gives "010F".
     */
    public static String bytes2hex(byte[] data) {
        return bytes2hex(data, false, 0, data.length);
    }

    /**
     * Hex of length bytes from offset. With spaced false the format is the same as
     * bytes2hex(byte[]); with spaced true the bytes are separated by one space.
     */
    public static String bytes2hex(byte[] data, boolean spaced, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (spaced && i > offset) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * CRC-16/CCITT-FALSE of length bytes from offset: polynomial 0x1021, initial value 0xFFFF,
     * no input or output reflection, no final XOR ("123456789" gives 0x29B1). This is the CRC of
     * the controller's serial frames; the app and the controller stand-in both use this method.
     *
     * @return the CRC in the low 16 bits.
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Writes the low 16 bits of value big-endian (high byte first) into buf at pos and pos + 1.
     */
    public static void uint16_to_BE(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >> 8);
        buf[pos + 1] = (byte) value;
    }

    /**
     * The URL's query parameters, name to URL-decoded value ("" for a name without '='), in
     * order. Returns null when the URL has no query.
     */
    public static Map<String, String> parseQueryParameters(String url) throws MalformedURLException {
        String query = new URL(url).getQuery();
        if (query == null) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf('=');
            String name = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            parameters.put(urlDecode(name), urlDecode(value));
        }
        return parameters;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The full stack trace text, as printStackTrace writes it, including causes.
     */
    public static String exceptionToString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * HMAC-SHA256 of data with the given key.
     */
    public static byte[] hmac_sha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
