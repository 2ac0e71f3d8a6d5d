/*
 * Looks up a Database method by name through reflection and calls it with the request's JSON
 * values; failures of lookup or of the call come back as JSONException.
 */
package com.brisaria.ITCloyalty.app;

import com.brisaria.ITCloyalty.db.Database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web app's way into the database (GCMPlugin action JAVADB). A query names a public static
 * method of Database and gives its arguments in order, as a JSON object or its text, e.g.
 * {"methodName":"readRecords","args":["AppsJobs","where status = 'Failed'"]}. The answer is what
 * the method returns, null for a method that returns nothing.
 */
public class JavaDbQuery {

    public static Object runQuery(Object query) throws JSONException {
        JSONObject request = query instanceof JSONObject ? (JSONObject) query : new JSONObject(query.toString());
        String methodName = request.getString("methodName");
        JSONArray args = request.optJSONArray("args");
        // A missing "args" array gives no arguments, so only methods without parameters match.
        Object[] values = new Object[args == null ? 0 : args.length()];
        for (int i = 0; i < values.length; i++) {
            // Values stay as org.json gave them: strings, Boolean, numbers as Integer, Long or
            // Double, nested JSONObject or JSONArray, and JSONObject.NULL for null.
            values[i] = args.get(i);
        }
        // The first matching method in getMethods order wins when several overloads accept the
        // same values.
        for (Method method : Database.class.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && accepts(method.getParameterTypes(), values)) {
                try {
                    return method.invoke(null, values);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // For InvocationTargetException the cause is the method's own exception.
                    throw new JSONException("Database." + methodName + " failed: " + e.getCause());
                }
            }
        }
        throw new JSONException("No Database." + methodName + " takes " + args);
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Only boolean is boxed: an int or long parameter never matches, since a primitive
            // class accepts no object, and JSONObject.NULL matches no String parameter.
            Class<?> type = types[i] == boolean.class ? Boolean.class : types[i];
            if (!type.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }
}
