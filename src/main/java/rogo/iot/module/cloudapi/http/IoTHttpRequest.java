/*
 * A mutable builder for one HTTP request, paired with abstract result callbacks. Each add method
 * sets a field and returns this for chaining. Every body setter also sets the verb, so the last
 * one called decides it. JSON and form bodies live in separate fields, and both can be set at
 * once. Subclasses receive the outcome through onResult or onError.
 */
package rogo.iot.module.cloudapi.http;

import java.util.HashMap;

public abstract class IoTHttpRequest {
    public enum METHOD {
        GET,POST,PATCH,DELETE;
    }

    //bắt buộc
    private String url;
    //non-bắt buộc
    private String bearerToken;

    //chỉ xài cho POST  , PATCH , DELETE làm  application/json
    private METHOD method = METHOD.GET;
    private String body;
    //chỉ xài cho POST , PATCH , DELETE form
    private HashMap<String,String> formBody;
    private HashMap<String,String> header;

    public IoTHttpRequest addUrl(String url) {
        this.url = url;
        return this;
    }

    public IoTHttpRequest addBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
        return this;
    }

    public IoTHttpRequest addPostBody(String body) {
        this.body = body;
        method = METHOD.POST;
        return this;
    }

    public IoTHttpRequest addPatchBody(String body) {
        this.body = body;
        method = METHOD.PATCH;
        return this;
    }

    public IoTHttpRequest addDeleteBody(String body) {
        this.body = body;
        method = METHOD.DELETE;
        return this;
    }

    /**
     * Keeps the given map itself. Any JSON body set earlier also stays in place.
     */
    public IoTHttpRequest addPostFormBody(HashMap<String,String> body) {
        formBody = body;
        method = METHOD.POST;
        return this;
    }

    public IoTHttpRequest addPatchFormBody(HashMap<String,String> body) {
        formBody = body;
        method = METHOD.PATCH;
        return this;
    }

    public IoTHttpRequest addDeleteFormBody(HashMap<String,String> body) {
        formBody = body;
        method = METHOD.DELETE;
        return this;
    }

    /**
     * The map is created on first use, and a repeated name overwrites the earlier value.
     */
    public IoTHttpRequest addHeader(String header, String value) {
        if(this.header == null) this.header = new HashMap<>();
        this.header.put(header, value);
        return this;
    }

    /**
     * Does nothing when no header was ever added.
     */
    public IoTHttpRequest removeHeader(String header) {
        if(this.header != null) this.header.remove(header);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public METHOD getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the stored map itself, so the caller's changes affect this request.
     */
    public HashMap<String, String> getFormBody() {
        return formBody;
    }

    /**
     * Null until addHeader is first called.
     */
    public HashMap<String, String> getHeader() {
        return header;
    }

    public abstract void onResult(String response);

    public abstract void onError(int code, String message);

}
