/*
 * Base holder for one web request's outcome: URL, status, message, raw bytes or text, cookies, and
 * an optional Error. Subclasses override the empty parseResult to read the body and report
 * problems through setError; callers then use hasError, getErrorCode and getErrorMessage, which
 * all depend on whether an Error is set.
 */
package com.dormerex.cyberlib.async;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.HttpCookie;
import java.util.List;

public class WebResult implements IWebResult {
	protected String requestURL;
	protected String text;
	protected boolean isJson;
	protected byte[] bytes;
	protected int status;
	protected String message;
	protected List<HttpCookie> mCookies = null;
	protected Error mError;

	@Override
	public List<HttpCookie> getCookies() {
		return mCookies;
	}

	@Override
	public void setCookies(List<HttpCookie> cookies) {
		mCookies = cookies;
	}

	@Override
	public Error getError() {
		return mError;
	}

	@Override
	public void setError(Error error) {
		mError = error;
	}

	@Override
	public void setError(String json) {
		// A new Error is made before parsing, so after this call hasError is true even when the
		// JSON lacked code or message.
		mError = new Error();

		try {
			JsonObject jobject = new Gson().fromJson(json, JsonObject.class);
			// Expects an object with "code" and "message". If either is missing or a JSON null, or
			// the JSON is malformed, the code becomes "flashlock_json_error" and the message comes
			// from the exception.
			mError.setCode(jobject.get("code").getAsString());
			mError.setMessage(jobject.get("message").getAsString());
		} catch(JsonParseException | NullPointerException | UnsupportedOperationException e) {
			mError.setCode("flashlock_json_error");
			mError.setMessage(e.getMessage());
		}
	}

	@Override
	public boolean hasError() {
		return mError != null;
	}

	@Override
	public String getErrorCode() {
		// Returns an empty string, not null, when no error is set; getErrorMessage does the same.
		return mError == null ? "" : mError.getCode();
	}

	@Override
	public String getErrorMessage() {
		return mError == null ? "" : mError.getMessage();
	}

	@Override
	public void parseResult(byte[] bytes) {}

	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isJson() {
		return isJson;
	}

	public void setIsJson(boolean isJson) {
		this.isJson = isJson;
	}
}
