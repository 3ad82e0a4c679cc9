package com.dormerex.cyberlib.async;

import java.net.HttpCookie;
import java.util.List;

/**
 * Contract to define the result of a request to the Cyber services.
 */
public interface IWebResult {

    /**
     * Define how the result should be parsed upon a successful request.
     *
     * @param responseBytes The returned bytes from the request.
     */
    void parseResult(byte[] responseBytes);

    /**
     * Get and set the cookies for an async result.
     */
    List<HttpCookie> getCookies();
    void setCookies(List<HttpCookie> parsedCookies);

    /**
     * Get and set the error for an async result.
     */
    Error getError();
    /**
     * Error here is this package's type, built from a title and a message, not java.lang.Error.
     */
    void setError(Error error);
    /**
     * NotebookAsyncTask passes this flag directly into its task result.
     */
    boolean hasError();

    /** Get the error code and error message for an async result. */
    String getErrorMessage();
    /**
     * setError has two overloads: one takes a structured Error, the other only a message.
     */
    String getErrorCode();

    /** Set the error message for an async result. */
    void setError(String errorMessage);
}
