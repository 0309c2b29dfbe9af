/*
 * Gives callers one shape whatever the outcome, chosen by which constructor builds it.
 */
package com.renbevia.smartplus.data.repository;

import retrofit2.Response;

/**
 * A server reply, or the exception that stopped the call: code is the HTTP status (200 for a plain
 * value) or -1 for an exception, msg the status message or the exception's message.
 */
public class ApiResponse<T> {
    private final int code;
    private final T body;
    private final String msg;

    public ApiResponse(Response<T> response) {
        code = response.code();
        // Null for a non-2xx reply, since Retrofit keeps that body in errorBody instead.
        body = response.body();
        // The HTTP reason phrase, not the body.
        msg = response.message();
    }

    public ApiResponse(T body) {
        code = 200;
        this.body = body;
        msg = null;
    }

    public ApiResponse(Throwable e) {
        code = -1;
        body = null;
        // May be null, because a Throwable's message can be null.
        msg = e.getMessage();
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }

    public String getMsg() {
        return msg;
    }
}
