/*
 * One Gson instance serves both directions. fromJson catches Gson's runtime parse errors and
 * returns null, so callers have to check the result.
 */
package swin.com.iapp.util;

import com.google.gson.Gson;

/**
 * JSON through Gson; fromJson gives null for input it cannot read.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
