package com.calrevo.reader.storeui.common;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonSerializationUtils is the class implementing helper methods for serializing standard
 * Java objects to JSON via a {@link JsonWriter} and for converting org.json values to standard
 * Java objects.
 */
public class JsonSerializationUtils {

    /**
     * Serializes the specified generic value to the specified {@link JsonWriter} as a JSON value.
     *
     * @param jsonWriter the {@link JsonWriter} instance to serialize the Java object to.
     * @param object the Java object to serialize.
     * @throws IOException if an I/O error occurred.
     */
    public static void serializeObject(JsonWriter jsonWriter, Object object) throws IOException {
        // The order of these checks matters. Boolean, Long and Double go to their primitive
        // overloads, and every other Number, such as Integer or BigDecimal, goes through
        // value(Number). JsonWriter rejects NaN and infinities unless it is lenient.
        if (object == null) {
            jsonWriter.nullValue();
        } else if (object instanceof Boolean) {
            jsonWriter.value((boolean)object);
        } else if (object instanceof Long) {
            jsonWriter.value((long)object);
        } else if (object instanceof Double) {
            jsonWriter.value((double)object);
        } else if (object instanceof Number) {
            jsonWriter.value((Number)object);
        } else if (object instanceof String) {
            jsonWriter.value((String)object);
        } else if (object instanceof List) {
            //noinspection unchecked
            serializeList(jsonWriter, (List<Object>)object);
        } else if (object instanceof Map) {
            //noinspection unchecked
            serializeMap(jsonWriter, (Map<String, Object>)object);
        } else {
            // This case should never happen, so throw a real exception as this indicates
            // that JsonSerializationUtils needs to be updated to handle a missing case.
            throw new RuntimeException(String.format("Do not know how to serialize object of " +
                    "type \"%s\" to JSON format", object.getClass().getName()));
        }
    }

    /**
     * Serializes the specified List object to the specified {@link JsonWriter} as a JSON array.
     *
     * @param jsonWriter the {@link JsonWriter} instance to serialize the Java List object to.
     * @param list the Java List object to serialize.
     * @throws IOException if an I/O error occurred.
     */
    public static void serializeList(JsonWriter jsonWriter, List<Object> list)
            throws IOException {
        jsonWriter.beginArray();
        for (Object curEntry : list) {
            serializeObject(jsonWriter, curEntry);
        }
        jsonWriter.endArray();
    }

    /**
     * Serializes the specified Map object to the specified {@link JsonWriter} as a JSON object.
     *
     * @param jsonWriter the {@link JsonWriter} instance to serialize the Java Map object to.
     * @param map the Java Map object to serialize.
     * @throws IOException if an I/O error occurred.
     */
    public static void serializeMap(JsonWriter jsonWriter, Map<String, Object> map)
            throws IOException {
        jsonWriter.beginObject();
        for (Map.Entry<String,Object> curEntry : map.entrySet()) {
            // The unchecked cast means a key that is not a String fails with ClassCastException
            // here. Entries are written in the map's own iteration order.
            jsonWriter.name(curEntry.getKey());

            serializeObject(jsonWriter, curEntry.getValue());
        }
        jsonWriter.endObject();
    }

    /**
     * Converts the specified JSON value to its corresponding standard Java object type (i.e.
     * null, Boolean, Number, String, a List or a Map).
     * <p>
     * {@code JSONObject.NULL} values are converted to a real null value, {@link JSONArray}
     * values are recursively converted to lists and {@link JSONObject} values are recursively
     * converted to maps.
     *
     * @param jsonValue the JSON value to convert to the standard Java object type described
     *                  above.
     * @return the JSON value as a standard Java object type described above.
     * @throws JSONException if reading a value from a JSON array or object fails.
     */
    public static Object getStdValueFromJsonValue(Object jsonValue) throws JSONException {
        Object stdValue;

        // Return a real null value in place of JSONObject.NULL so that future uses of the value
        // don't need to handle JSONObject.NULL cases themselves.
        if (jsonValue == null || jsonValue == JSONObject.NULL) {
            // A Java null input is treated the same as JSONObject.NULL, so callers never see
            // JSONObject.NULL in the result.
            stdValue = null;
        } else if (jsonValue instanceof Boolean || jsonValue instanceof Number
                || jsonValue instanceof String) {
            // Numbers keep whatever concrete type org.json parsed them into, such as Integer, Long
            // or Double. Callers should treat them as Number.
            stdValue = jsonValue;
        } else if (jsonValue instanceof JSONArray) {
            // The JSON value is a JSONArray object, so recursively convert the JSONArray value
            // to a List in order to remove any JSONObject.NULL values from the JSON value tree.
            stdValue = getListFromJsonArray((JSONArray) jsonValue);
        } else if (jsonValue instanceof JSONObject) {
            // The JSON value is a JSONObject object, so recursively convert the JSONObject value
            // to a Map in order to remove any JSONObject.NULL values from the JSON value tree.
            stdValue = getMapFromJsonObject((JSONObject) jsonValue);
        } else {
            // This case should never happen, so throw a real exception as this indicates
            // that JsonSerializationUtils needs to be updated to handle a missing case.
            throw new RuntimeException(String.format("Cannot convert value of type \"%s\" from a " +
                    "JSON type to a standard type.", jsonValue.getClass().getName()));
        }

        return stdValue;
    }

    /**
     * Converts the specified {@link JSONArray JSON array} to a {@link ArrayList Java ArrayList},
     * converting the values of the specified JSON array into standard Java types (i.e.
     * {@link Boolean}, {@link Number}, {@link String}, a List or a Map) using
     * {@link JsonSerializationUtils#getStdValueFromJsonValue(Object)}.
     *
     * @param jsonArray the {@link JSONArray JSON array} to convert to a List.
     * @return the standardized list representation of the values in the specified JSON array.
     * @throws JSONException if reading a value from the JSON array fails.
     */
    public static ArrayList<Object> getListFromJsonArray(JSONArray jsonArray) throws JSONException {
        int jsonArrayLength = jsonArray.length();
        // Pre-sized to the array length so that adding the elements never resizes the list.
        ArrayList<Object> list = new ArrayList<>(jsonArrayLength);

        // Populate the list with the JSON array values
        for (int i = 0; i < jsonArrayLength; ++i) {
            // JSONArray.get() throws JSONException for an index that holds a raw Java null.
            list.add(getStdValueFromJsonValue(jsonArray.get(i)));
        }

        return list;
    }

    /**
     * Converts the specified {@link JSONObject JSON object} to a {@link LinkedHashMap Java Map},
     * converting the member values into standard Java types (i.e.
     * {@link Boolean}, {@link Number}, {@link String}, a List or a Map)
     * using {@link JsonSerializationUtils#getStdValueFromJsonValue(Object)}.
     *
     * @param jsonObj the {@link JSONObject JSON object} to convert to a Map.
     * @return a map of member names to member values.
     * @throws JSONException if reading a member value from the JSON object fails.
     */
    public static LinkedHashMap<String, Object> getMapFromJsonObject(JSONObject jsonObj)
            throws JSONException {
        // A LinkedHashMap keeps the members in the order in which the JSON object's keys
        // iterator returns them.
        LinkedHashMap<String,Object> map = new LinkedHashMap<>(jsonObj.length());
        // Each key comes from keys(), so get() finds a member for it unless that member holds a
        // raw Java null.
        Iterator<String> keysIter = jsonObj.keys();
        while (keysIter.hasNext()) {
            String curMemberName = keysIter.next();
            map.put(curMemberName, getStdValueFromJsonValue(jsonObj.get(curMemberName)));
        }

        return map;
    }
}
