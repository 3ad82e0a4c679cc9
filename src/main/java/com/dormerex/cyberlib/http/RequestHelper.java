/*
 * Concrete request helper whose factories each return a new, empty form builder, multipart builder
 * or HashMap. Callers fill these with parameters and pass them to the inherited request builders.
 */
package com.dormerex.cyberlib.http;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

public class RequestHelper extends BaseRequestHelper {

    public RequestHelper(IRequestDataRepository requestDataRepository) {
        super(requestDataRepository);
    }

    public RequestHelper () {
        super();
    }
    @Override
    public FormBody.Builder initFormData() {
        return new FormBody.Builder();
    }

    @Override
    public MultipartBody.Builder initFormDataMultipart() {
        return new MultipartBody.Builder();
    }

    @Override
    public Map<String, Object> initFormDataMap() {
        return new HashMap<>();
    }
}
