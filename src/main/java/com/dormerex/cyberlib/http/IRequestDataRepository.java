/*
 * Supplies the server protocol, host, cookie and a fresh OkHttp client builder to request helpers.
 */
package com.dormerex.cyberlib.http;

import okhttp3.OkHttpClient;

public interface IRequestDataRepository {

    HttpProtocol getServerProtocol();

    OkHttpClient.Builder newHttpClientBuilder();

    String getCookie();

    String getServerURL();
}
