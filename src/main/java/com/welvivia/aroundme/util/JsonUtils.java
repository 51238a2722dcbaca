package com.welvivia.aroundme.util;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Used only for simple classes/ simple fields
     */
    public static JSONObject toJson(Object object) {

        JSONObject jsonObject = new JSONObject();

        // getFields returns public fields only, inherited ones included; private and protected
        // fields never appear in the result.
        Field[] allFields = object.getClass().getFields();

        // One try wraps the whole loop, so the first failing field ends it and the fields already
        // put are still returned.
        try {
            for (Field field : allFields) {
                jsonObject.put(field.getName(), field.get(object));
            }
        }catch (Exception ignored){}
        return jsonObject;
    }

    /**
     * @return the parsed object, or null if the string is not valid JSON
     */
    public static JSONObject parseJson(String json) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * For simple classes only with simple public fields
     */
    public static Object toObject(JSONObject jsonObject, Class tClass) {

        if (jsonObject == null) return null;

        Object obj = null;

        try {
            // Needs an accessible no-argument constructor; if creation fails, obj stays null and
            // null is returned.
            obj = tClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Each JSON key must match a public field name exactly. The value from get(), made to fit
        // by toFieldValue, must suit the field type. A key that fails is printed and skipped.
        Iterator keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            Field field = null;
            try {
                field = obj.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                field.set(obj, toFieldValue(jsonObject.get(key), field.getType()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return obj;
    }

    /**
     * A parsed value as a field of the given type holds it: a nested object becomes that class,
     * and a whole number, parsed as an Integer, fits a Long field. Other values pass unchanged.
     */
    public static Object toFieldValue(Object value, Class type) {
        if (value instanceof JSONObject) return toObject((JSONObject) value, type);
        if (type == Long.class && value instanceof Number) return ((Number) value).longValue();
        return value;
    }
}
