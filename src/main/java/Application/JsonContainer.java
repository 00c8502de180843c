package Application;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Class JsonContainer is used to contain server's responses and easily manipulate their contents.
 * It provides methods for easier getting of type-checked values from a JSON object.
 * If a value is missing or its type does not match the requested one, a JsResponseException is thrown.
 */
public class JsonContainer {

    /**
     * Reference to encapsulated JsonObject.
     */
    private JsonObject jsonObject;

    /**
     * Constructs a JsonContainer with encapsulated JsonObject obj.
     *
     * @param obj JsonObject to encapsulate.
     */
    public JsonContainer(JsonObject obj) {
        jsonObject = obj;
    }

    /**
     * Returns a JSON array value of this JsonContainer for a given name.
     *
     * @param key JSON entry name.
     * @throws JsResponseException  thrown if the value is not a JSON array.
     */
    public JsonArray getArray(String key) throws JsResponseException {
        JsonValue val = jsonObject.getOrDefault(key, JsonValue.NULL);
        JsonValue.ValueType type = val.getValueType();
        if(type!=JsonValue.ValueType.ARRAY) throw new JsResponseException("Incorrect data type for value under key \"" + key + "\"- " +
                "expected: array, got: " + getTypeName(type) + "\n" +
                "JSON response: " + jsonObject.toString());
        return jsonObject.getJsonArray(key);
    }

    /**
     * Returns a numeric value as int for a given name.
     *
     * @param key JSON entry name.
     * @throws JsResponseException thrown if the value is not a number.
     */
    public int getInt(String key) throws JsResponseException {
        JsonValue val = jsonObject.getOrDefault(key, JsonValue.NULL);
        JsonValue.ValueType type = val.getValueType();
        if(type!=JsonValue.ValueType.NUMBER) throw new JsResponseException("Incorrect data type for value under key \"" + key + "\"- " +
                "expected: number, got: " + getTypeName(type) + "\n" +
                "JSON response: " + jsonObject.toString());
        return jsonObject.getInt(key);
    }

    /**
     *
     * Returns a string value of this JsonContainer for a given name.
     *
     * @param key JSON entry name.
     * @throws JsResponseException  thrown if the value is not a string.
     */
    public String getString(String key) throws JsResponseException {
        JsonValue val = jsonObject.getOrDefault(key, JsonValue.NULL);
        JsonValue.ValueType type = val.getValueType();
        if(type!=JsonValue.ValueType.STRING) throw new JsResponseException("Incorrect data type for value under key \"" + key + "\"- " +
                "expected: string, got: " + getTypeName(type) + "\n" +
                "JSON response: " + jsonObject.toString());
        return jsonObject.getString(key);
    }

    /**
     * @return encapsulated JSON object.
     */
    public JsonObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Returns a JSON object of this JsonContainer for a given name.
     *
     * @param key JSON entry name.
     * @throws JsResponseException  thrown if the value is not a JSON object.
     */
    public JsonContainer getJsonObject(String key) throws JsResponseException {
        JsonValue val = jsonObject.getOrDefault(key, JsonValue.NULL);
        JsonValue.ValueType type = val.getValueType();
        if(type!=JsonValue.ValueType.OBJECT) throw new JsResponseException("Incorrect data type for value under key \"" + key + "\" - " +
                "expected: object, got: " + getTypeName(type) + "\n" +
                "            JSON response: " + jsonObject.toString());
        return new JsonContainer(jsonObject.getJsonObject(key));
    }

    /**
     * Returns the encapsulated JSON object as text.
     */
    @Override
    public String toString() {
        return jsonObject.toString();
    }

    /**
     * Used to get readable type names of object values for error messages.
     */
    private String getTypeName(JsonValue.ValueType type) {
        if(type==JsonValue.ValueType.ARRAY) return "array";
        if(type==JsonValue.ValueType.NULL) return "null";
        if(type==JsonValue.ValueType.NUMBER) return "number";
        if(type==JsonValue.ValueType.OBJECT) return "object";
        if(type==JsonValue.ValueType.STRING) return "string";
        if(type==JsonValue.ValueType.TRUE || type==JsonValue.ValueType.FALSE) return "boolean";
        return "unknownm type";
    }

}
