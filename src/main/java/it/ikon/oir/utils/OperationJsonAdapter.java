/*
 * Gson serializer that writes an UnloadOperation as a JSON object holding its status enum name,
 * its timestamp's toString text and its products, which are serialized by the surrounding Gson
 * context.
 */
package it.ikon.oir.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ikon.oir.models.UnloadOperation;

import java.lang.reflect.Type;

public class OperationJsonAdapter implements JsonSerializer<UnloadOperation> {

    @Override
    public JsonElement serialize(UnloadOperation operation, Type type, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // name() stores the constant's declared name, so renaming a constant changes the JSON
        // value.
        object.addProperty("status", operation.getStatus().name());
        object.addProperty("timestamp", operation.getTimestamp().toString());
        object.add("products", context.serialize(operation.getProducts()) );
        return object;
    }
}
