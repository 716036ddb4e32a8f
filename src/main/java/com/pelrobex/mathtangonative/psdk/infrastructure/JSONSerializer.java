package com.pelrobex.mathtangonative.psdk.infrastructure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Functionality that helps provide for the needs of JSON serialization/deserialization.
 */
public class JSONSerializer {
	
	private static JSONSerializer instance; // singleton instance.
	private Gson gson;
    private JsonParser jsonParser;

	/**
	 * Retrieves an instance of the serializer.
	 * @return Returns an instance of the serializer.
	 */
	public static synchronized JSONSerializer getInstance() {
		// Created lazily; synchronized so concurrent first calls share one instance.
		if(instance == null) {
			instance = new JSONSerializer();
		}
		return instance;
	}

	/**
	 * Default constructor.
	 */
	private JSONSerializer() {
        // serializeNulls writes null fields as null instead of omitting them.
        this.gson = new GsonBuilder().serializeNulls().create();
        this.jsonParser = new JsonParser();
	}

	/**
	 * Serializes an object to JSON data.
	 * @param pObject The object to be serialized. 
	 * @return The object contents as JSON data.
	 */
	public synchronized String serializeToJSON(Object pObject) {
		return gson.toJson(pObject);
	}

	/**
	 * Deserializes JSON data to an object.
	 * @param pJson The JSON data.
	 * @param pClasstype The class type of the object being converted from JSON.
	 * @return The object as deserialized from JSON.
	 * @throws Exception on failure.
	 */
	public synchronized Object deserializeFromJSON(String pJson, Class pClasstype) throws Exception {
		// A null input yields null rather than an exception.
		if(pJson == null) {
			return null;
		}
		return gson.fromJson(pJson, pClasstype);
	}

    /**
     * Tries to deserialize JSON string to a generic Map<String, Object> (where Objects may be generic Lists
     * of Map<String, Objects>, but not strongly-type Lists of strongly-typed objects).
     * @param pJson JSON string to deserialize
     * @return A generic JSON-tree map of the json.
     * @throws Exception if JSON is malformed.
     */
    public synchronized Map<String, Object> deserializeFromJSONToGenericCollection(String pJson) throws Exception {
        if(pJson == null) {
            return null;
        }

        // The root must be a JSON object; an array or primitive root makes getAsJsonObject throw.
        JsonObject jsonObject = jsonParser.parse(pJson).getAsJsonObject();
        return createMapFromJsonObject(jsonObject);
    }

    private Map<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
	    Map<String, Object> obj = new HashMap<>();

	    for(Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
	        Object value = getValueFromJsonElement(entry.getValue());
	        // A JSON null keeps its key, mapped to null.
	        obj.put(entry.getKey(), value);
        }

        return obj;
    }

    private Object getValueFromJsonElement(JsonElement pElem) {
        // may be a JsonObject, JsonArray, JsonNull or JsonPrimitive
        if(pElem.isJsonObject()) {
            return createMapFromJsonObject(pElem.getAsJsonObject());
        } else if(pElem.isJsonArray()) {
            JsonArray jsonArray = pElem.getAsJsonArray();
            List<Object> values = new ArrayList<>(jsonArray.size());

            for(JsonElement elem : jsonArray) {
                values.add(getValueFromJsonElement(elem));
            }

            return values;
        } else if(pElem.isJsonNull()) {
            return null;
        } else {
            JsonPrimitive primitive = pElem.getAsJsonPrimitive();

            if(primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if(primitive.isString()) {
                return primitive.getAsString();
            } else {
                try {
                    // Integral numbers that fit a long become Long; all others fall through to
                    // Double. Examples: 42 gives 42L, 4.5 gives 4.5, 1e3 gives 1000.0, and
                    // 9223372036854775808 (above Long.MAX_VALUE) gives a Double.
                    return Long.valueOf(primitive.getAsString());
                } catch(NumberFormatException e) {
                    // not a long value. will go to Double attempt.
                }
                return Double.valueOf(primitive.getAsString());
            }
        }
    }
}
