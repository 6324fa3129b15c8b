package com.lzy.okgo.model;

/** Stand-in for OkGo's reply (com.lzy.okgo.model.Response): the converted body (null on failure). */
public class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
