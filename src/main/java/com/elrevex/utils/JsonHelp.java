/*
 * Converts between objects and JSON strings with one Gson instance shared by every call.
 */
package com.elrevex.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** JSON through Gson. */
public class JsonHelp {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T json2Bean(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * This overload serves generic types such as lists, where a Class cannot carry the element
     * type; the caller casts the result.
     */
    public static Object json2Bean(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
