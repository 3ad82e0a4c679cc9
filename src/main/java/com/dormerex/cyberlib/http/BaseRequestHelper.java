/*
 * Builds OkHttp POST requests against a server whose protocol, host, cookie and client settings
 * come from an IRequestDataRepository, then executes them with per-call timeouts. Form or JSON
 * bodies are made from a map by turning each value into its string, and the target URL is the
 * protocol, the stored host and the API path joined with nothing between them. Host and cookie are
 * read from the repository once, in the one-argument constructor, and every later request reuses
 * them. Execution makes a new client per call and turns a failed TLS handshake into a certificate
 * error when the rejected certificate can be recovered, or into a server error otherwise.
 */
package com.dormerex.cyberlib.http;

import com.google.gson.JsonObject;
import com.dormerex.cyberlib.http.ssl.CertificateSignatureChangedException;
import com.dormerex.cyberlib.http.ssl.UntrustedCertificateException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequestHelper {

    /**
     * Source of the protocol, the client builder and the initial host and cookie. Only the
     * one-argument constructor sets it, so with the no-argument constructor a subclass must assign
     * it before any request method runs.
     */
    protected IRequestDataRepository mRequestDataRepository;

    /**
     * Factories for empty body builders or parameter maps. Subclasses supply them, and nothing in
     * this class calls them.
     */
    abstract public FormBody.Builder initFormData();

    abstract public MultipartBody.Builder initFormDataMultipart();

    abstract public Map<String, Object> initFormDataMap();

    /**
     * Timeouts used by the one-argument processRequest: 5000 ms to connect and 10000 ms to read.
     */
    private static final int DefaultConnectTimeoutMillis = 5000;
    private static final int DefaultReadTimeoutMillis = 10000;

    /**
     * Copies taken at construction. Later changes in the repository are not seen unless these
     * fields are reassigned.
     */
    protected String hostName;
    protected String cookie;

    /**
     * Recovers the certificate behind a failed handshake, or returns null. Two shapes are
     * recognised: a CertificateSignatureChangedException cause, which carries the certificate
     * itself, or a CertificateException wrapping a CertPathValidatorException whose path holds
     * exactly one X509 certificate.
     */
    private X509Certificate findUntrustedCertificate(SSLHandshakeException e) {
        Throwable cause = e.getCause();
        if (cause instanceof CertificateSignatureChangedException) {
            return ((CertificateSignatureChangedException)cause).cert;
        } else if (cause instanceof CertificateException) {
            Throwable selfSignedException = cause.getCause();
            if (selfSignedException instanceof CertPathValidatorException) {
                CertPath certPath = ((CertPathValidatorException) selfSignedException).getCertPath();
                if (certPath != null) {
                    List<? extends Certificate> list = certPath.getCertificates();
                    // A path of two or more certificates, or a single non-X509 one, falls through
                    // to null, so the caller reports a plain server error.
                    if (list.size() == 1 && list.get(0) instanceof X509Certificate) {
                        return (X509Certificate)list.get(0);
                    }
                }
            }
        }
        return null;
    }

    public BaseRequestHelper (IRequestDataRepository requestDataRepository) {
        mRequestDataRepository = requestDataRepository;
        hostName = mRequestDataRepository.getServerURL();
        cookie = mRequestDataRepository.getCookie();
    }

    public BaseRequestHelper () { }

    /**
     * For API function request
     */
    public Request buildRequest(String apiUrl, Map<String, Object> formParams) {
        // Each value's toString becomes a form field, in the map's key order. A null value throws
        // NullPointerException before any request is built.
        FormBody.Builder formBody = new FormBody.Builder();
        Iterator<String> items = formParams.keySet().iterator();
        while (items.hasNext()) {
            String key = items.next();
            String item = formParams.get(key).toString();
            formBody.add(key, item);
        }
        RequestBody requestBody = formBody.build();
        return buildRequest(apiUrl, requestBody);
    }

    /**
     * For API function request
     */
    public Request buildRequest(String apiUrl, RequestBody requestBody) {
        // The URL is only checked here. hostName keeps its port and path, so every call builds
        // the same address.
        String url = mRequestDataRepository.getServerProtocol() + hostName;
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            // ignore
        }
        // No separator is added. With hostName "example.org" and apiUrl "/api/list", the result is
        // the protocol's text followed by "example.org/api/list", so apiUrl needs a leading slash
        // when hostName has no trailing one.
        Request.Builder builder = new Request.Builder()
                .url(url + apiUrl)
                .post(requestBody);
        // The Cookie header is sent only when a cookie was read. A null cookie sends the request
        // without one.
        if (cookie != null) {
            builder.addHeader("Cookie", cookie);
        }
        return builder.build();
    }

    public Request.Builder getRequestBuilderJson(String apiUrl, Map<String, Object> formParams)
            throws IllegalArgumentException {

        MediaType mediaTypeJson = MediaType.parse("application/json;charset=utf-8");
        JsonObject json = new JsonObject();
        // Every value is stored as a JSON string, so an Integer 5 becomes "5", not 5. A null value
        // throws NullPointerException.
        for (String key : formParams.keySet()) {
            json.addProperty(key, formParams.get(key).toString());
        }
        return getRequestBuilder(apiUrl, RequestBody.create(mediaTypeJson, json.toString()));

    }

    public Request.Builder getRequestBuilder(String apiUrl, Map<String, Object> formParams)
            throws IllegalArgumentException {
        FormBody.Builder formBody = new FormBody.Builder();
        Iterator<String> items = formParams.keySet().iterator();
        while (items.hasNext()) {
            String key = items.next();
            String item = formParams.get(key).toString();
            formBody.add(key, item);
        }
        RequestBody requestBody = formBody.build();
        return getRequestBuilder(apiUrl, requestBody);
    }

    public Request.Builder getRequestBuilder(String apiUrl, RequestBody requestBody)
            throws IllegalArgumentException {
        // Uses the same URL and cookie rules as buildRequest, but returns the builder unbuilt so
        // callers can add headers or change the method first.
        String url = mRequestDataRepository.getServerProtocol() + hostName;
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            // ignore
        }
        Request.Builder builder = new Request.Builder()
                .url(url + apiUrl)
                .post(requestBody);
        if (cookie != null) {
            builder.addHeader("Cookie", cookie);
        }
        return builder;
    }

    public Response processRequest(Request request) throws IOException {
        return processRequest(request, DefaultConnectTimeoutMillis, DefaultReadTimeoutMillis);
    }

    public Response processRequest(Request request, int connectTimeout, int readTimeout) throws IOException {
        Response response;
        try {
            // Takes a fresh builder from the repository on each call, so timeouts set here never
            // carry over to other requests.
            OkHttpClient.Builder httpClientBuilder = mRequestDataRepository.newHttpClientBuilder();

            // A value of -1 keeps the builder's existing timeout for that phase. Any other value,
            // including 0, which OkHttp treats as no timeout, is applied in milliseconds.
            if (connectTimeout != -1) {
                httpClientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            }
            if (readTimeout != -1) {
                httpClientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }

            OkHttpClient client = httpClientBuilder
                    .build();
            response = client.newCall(request).execute();
        } catch (SSLHandshakeException sslEx) {
            X509Certificate cert;
            if ((cert = findUntrustedCertificate(sslEx)) != null) {
                throw new UntrustedCertificateException(request.url().toString(), cert);
            } else {
                throw new ServerHttpException(request.url().toString(), sslEx.getMessage());
            }
        }
        // The caller owns the response and must close it to release the connection.
        return response;
    }
}
