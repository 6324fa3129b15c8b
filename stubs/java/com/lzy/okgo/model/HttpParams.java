package com.lzy.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for OkGo's form parameters (com.lzy.okgo.model.HttpParams). */
public class HttpParams {

    /**
     * This stub keeps one text value for each key, whereas OkGo's HttpParams maps each key to a
     * list of values.
     */
    public final Map<String, String> urlParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        urlParamsMap.put(key, value);
    }
}
