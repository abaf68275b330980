/*
 * Converts UnityInteropError objects to JSON and back, using the keys domain, code, msg, cause,
 * extraInfo and debugInfo in both directions. The cause chain is handled by recursion on both
 * sides, so each nested error becomes a nested JSON object, and a JSON null ends the chain. Both
 * map fields are handed to JsonSerializationUtils for writing and reading.
 */
package com.calrevo.reader.storeui.common;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInteropErrorJsonSerializationUtils {

    /**
     * Writes one error as a JSON object into a writer the caller owns. The writer must be at a
     * point where a value is expected, for example right after a name() call, as the recursive
     * cause step does.
     */
    public static void serializeUnityInteropErrorToJson(JsonWriter outJsonWriter, UnityInteropError error)
            throws IOException {
        outJsonWriter.beginObject();
        outJsonWriter.name("domain").value(error.domain);
        outJsonWriter.name("code").value(error.code);
        outJsonWriter.name("msg").value(error.msg);

        // A missing cause is written as an explicit "cause": null rather than left out, and the
        // deserializer's isNull check reads that back as no cause.
        if (error.cause == null) {
            outJsonWriter.name("cause").nullValue();
        } else {
            outJsonWriter.name("cause");
            serializeUnityInteropErrorToJson(outJsonWriter, error.cause);
        }

        outJsonWriter.name("extraInfo");
        JsonSerializationUtils.serializeMap(outJsonWriter, error.extraInfo);

        outJsonWriter.name("debugInfo");
        JsonSerializationUtils.serializeMap(outJsonWriter, error.debugInfo);

        outJsonWriter.endObject();
    }

    /**
     * Any IOException is rethrown unchecked, with the error's domain, code and message added so
     * the failing error can be identified.
     */
    public static String serializeUnityInteropErrorToJsonStr(UnityInteropError error) {
        StringWriter jsonStrWriter = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);
            serializeUnityInteropErrorToJson(jsonWriter, error);
        } catch (IOException e) {
            throw new RuntimeException(
                    String.format("Failed to serialize UnityInteropError error to JSON string (error domain: "
                            + " %s, error code: %s, error message:  %s)", error.domain, error.code, error.msg), e);
        }
        return jsonStrWriter.toString();
    }

    /**
     * A JSONException is printed and swallowed, so the error is still returned, with only the
     * fields read before the failure set by this method. For example, a missing "msg" leaves msg,
     * cause and both maps unassigned here.
     */
    public static UnityInteropError deserializeJsonToUnityInteropError(JSONObject jsonError) {
        UnityInteropError error = new UnityInteropError();

        try {
            error.domain = jsonError.getString("domain");
            error.code = jsonError.getString("code");
            error.msg = jsonError.getString("msg");

            // isNull is true both for a JSON null and for an absent key, so either one ends the
            // cause chain.
            if (jsonError.isNull("cause")) {
                error.cause = null;
            } else {
                error.cause = deserializeJsonToUnityInteropError(jsonError.getJSONObject("cause"));
            }

            error.extraInfo = JsonSerializationUtils.getMapFromJsonObject(jsonError.getJSONObject("extraInfo"));
            error.debugInfo = JsonSerializationUtils.getMapFromJsonObject(jsonError.getJSONObject("debugInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return error;
    }

}
