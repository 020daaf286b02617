package com.elladex.android.networking;

import com.elladex.android.helpers.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The Gson used to parse web API answers into entities. Dates arrive as "/Date(ms)/" (an offset
 * such as "/Date(ms+0100)/" is ignored) and are read with Utils.JsonDateToDate.
 */
public class HttpFactory {

    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        return Utils.JsonDateToDate(json.getAsString());
                    }
                })
                .create();
    }
}
