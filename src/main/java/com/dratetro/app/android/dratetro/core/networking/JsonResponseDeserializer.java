package com.dratetro.app.android.dratetro.core.networking;

import android.text.TextUtils;

import com.dratetro.app.android.dratetro.base.data.BackendFunctionRawResult;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.google.common.collect.ArrayListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import timber.log.Timber;

/**
 * Builds a StrictResponse and parses each function result with the given gson instance.
 */
class JsonResponseDeserializer implements JsonDeserializer<UnifiedBackendRequest.StrictResponse> {
    private final Gson gson;

    /**
     * @param gson Instance of gson that uses this class as deserialization
     */
    JsonResponseDeserializer(Gson gson) {
        this.gson = gson;
    }

    /**
     * Parse a Json Object for success statement. Each tag that provides the success statement as
     * backend function alternative may be used.
     *
     * @param jsonObject The jason object that is evaluated
     * @param expected   The expected "default" value
     * @return defined success check result if confirmed or expected
     */
    private boolean parseSuccessFlag(JsonObject jsonObject, boolean expected) {
        // Used when the object carries no "success" key.
        boolean finalResult = expected; // Use flag to filter backend function not responding "true/false"
        if (jsonObject.has("success")) {
            JsonPrimitive tempPrim = jsonObject.getAsJsonPrimitive("success");
            // Numbers count as success only when positive, e.g. 1 is true and 0 or -1 is false.
            finalResult = tempPrim.isNumber() ? tempPrim.getAsNumber().intValue() > 0 : tempPrim.getAsBoolean();
        }
        return finalResult;
    }

    /**
     * The JSON deserialization of the dratetro base API
     *
     * @param json    The Jason object that is evaluated
     * @param typeOfT The target type
     * @param context The gson context, useful to perform manual calls to gson.fromJson functions
     * @return A UnifiedBackendRequest Response carrying the success flag, error information and
     * the parsed function results, or null if the element is not a JSON object
     * @throws JsonParseException - if json is not in the expected format of {@code typeOfT}
     */
    @Override
    public UnifiedBackendRequest.StrictResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Build basic response
        UnifiedBackendRequest.StrictResponse response = null;

        // Anything but a JSON object (array, null, primitive) yields a null response.
        if (json.isJsonObject()) {
            JsonObject ctResponseJson = (JsonObject) json;

            // A missing errorCode reads as 0; "error" takes precedence over "message".
            int errorCode = ctResponseJson.has("errorCode") ? ctResponseJson.get("errorCode").getAsInt() : 0;
            String error = (ctResponseJson.has("error") ? ctResponseJson.get("error").getAsString()
                    : (ctResponseJson.has("message") ? ctResponseJson.get("message").getAsString()
                    : null)
            );
            // An explicit JSON null auth is treated like a missing one.
            String auth = (ctResponseJson.has("auth") && !ctResponseJson.get("auth").isJsonNull() ? ctResponseJson.get("auth").getAsString()
                    : null
            );

            // The top-level "success" key must be present, since it is read directly.
            response = new UnifiedBackendRequest.StrictResponse(
                    ctResponseJson.get("success").getAsBoolean(),
                    errorCode,
                    error,
                    auth,
                    ArrayListMultimap.create()
            );

            if (ctResponseJson.has("response")) {
                // "response" must be an object keyed by function tag.
                JsonObject jsonResponse = (JsonObject) ctResponseJson.get("response");

                for (String responseTag: jsonResponse.keySet()) {
                    /** Get the requested function for which responses are to be parsed */
                    UnifiedBackendRequest.Builder.Function requested = UnifiedBackendRequest.Builder.Function.get(responseTag);
                    /** The JsonElement that represents the response of a Function */
                    JsonElement jsonElement = jsonResponse.get(responseTag);
                    /** The container type for which responses are to be parsed */
                    Class resultType = requested.getResultType();

                    /** Handle JSON arrays of results */
                    if (jsonElement.isJsonArray()) {
                        // Each usable array element becomes its own multimap entry under the same
                        // tag.
                        for (JsonElement element: jsonElement.getAsJsonArray()) {
                            // Dirty data in loop, always check it thoroughly
                            if ( (element.isJsonObject() || element.isJsonArray())
                                || (element.isJsonPrimitive() && !TextUtils.isEmpty(element.getAsString()))
                            ) {
                                // Is there an error flag? If yes, put as error to response
                                if (element.isJsonObject() && !parseSuccessFlag(element.getAsJsonObject(), true)) {
                                    // Without an errorCode the entry gets 199; without an error
                                    // text, a fixed description.
                                    int errCode = element.getAsJsonObject().has("errorCode") ? element.getAsJsonObject().get("errorCode").getAsInt() : 199;
                                    String err = element.getAsJsonObject().has("error") ? element.getAsJsonObject().get("error").getAsString() : "No error description";

                                    response.put(responseTag, new Errors.ApiError(errCode, err));
                                } else {
                                    try {
                                        BackendFunctionResult responseEntry = (BackendFunctionResult) gson.fromJson(element, resultType);
                                        // Raw result types also keep the element's JSON text.
                                        if (BackendFunctionRawResult.class.isAssignableFrom(resultType)) {
                                            ((BackendFunctionRawResult) responseEntry).setRawJson(element.toString());
                                        }
                                        response.put(responseTag, responseEntry);
                                    } catch(Exception e) {
                                        Timber.e(e, "Received unexpected/invalid JSON for %s, was %s", resultType, element.toString());
                                    }
                                }
                            } else if ((element.isJsonNull() || TextUtils.isEmpty(element.getAsString()))) {
                                // Null or empty elements still add a null entry, so the tag stays
                                // present.
                                response.put(responseTag, null);
                            }
                        }
                    } else {
                        // Unlike the array branch, parse errors here are not caught and propagate
                        // out of deserialize.
                        BackendFunctionResult responseEntry = (BackendFunctionResult) gson.fromJson(jsonElement, resultType);
                        if (BackendFunctionRawResult.class.isAssignableFrom(resultType)) {
                            ((BackendFunctionRawResult) responseEntry).setRawJson(jsonElement.toString());
                        }
                        // Keyed by the function's name, not the raw tag.
                        response.put(requested.getName(), responseEntry);
                    }
                }
            } else {
                // No general response was present.
                // Check if authentication credentials were wrong.
                switch (errorCode) {
                    // Only a 401 without a response body clears the stored user token; other codes
                    // have no side effect.
                    case HttpURLConnection.HTTP_UNAUTHORIZED /*Authentication problem*/:
                        //Set value to null
                        DratetroManager.getInstance().setUserToken(null);
                }
            }
        }
        return response;
    }

}
