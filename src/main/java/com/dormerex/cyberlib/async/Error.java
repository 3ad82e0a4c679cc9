package com.dormerex.cyberlib.async;

/**
 * An error reported by a web request: a code (the title shown to the user) and a message. Not
 * java.lang.Error; nothing throws it.
 */
public class Error {
    private String code;
    private String message;

    public Error() {
    }

    public Error(String title, String message) {
        this.code = title;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
