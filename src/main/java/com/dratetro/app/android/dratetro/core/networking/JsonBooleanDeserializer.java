package com.dratetro.app.android.dratetro.core.networking;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class JsonBooleanDeserializer implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Boolean transformedBoolean = null;
        try {
            // A JSON true short-circuits and a JSON false or "false" gives false; otherwise a number
            // decides: 1 or "2" give true, 0 gives false. Text that is none of these leaves null.
            transformedBoolean = json.getAsBoolean() || (!"false".equalsIgnoreCase(json.getAsString()) && json.getAsInt() != 0);
        } catch(NumberFormatException ignored) {}
        return transformedBoolean;
    }
}
