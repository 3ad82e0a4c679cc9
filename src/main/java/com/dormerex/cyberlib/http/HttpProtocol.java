package com.dormerex.cyberlib.http;

/**
 * The scheme of the server URL. toString gives the prefix that is put directly before the host,
 * e.g. "https://".
 */
public enum HttpProtocol {
    HTTP("http://"),
    HTTPS("https://");

    private final String prefix;

    HttpProtocol(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
