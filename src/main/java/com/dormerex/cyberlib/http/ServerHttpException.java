package com.dormerex.cyberlib.http;

import java.io.IOException;

/**
 * A request to the server failed, e.g. its SSL handshake failed for a reason other than an
 * untrusted certificate. The message names the URL and the reason.
 */
public class ServerHttpException extends IOException {

    public ServerHttpException(String url, String message) {
        super(url + ": " + message);
    }
}
