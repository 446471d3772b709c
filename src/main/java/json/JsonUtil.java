/*
 * Converts between objects, JSON text and flat maps using Gson. obj2json wraps an object's JSON
 * together with its class name in a JsonObj. json2map reads a single-level JSON object into a map
 * of plain Java values.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import zenvifen.BaseElvis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsonUtil {

    // wraps an object as json together with its class name
    public static String obj2json(Object o) {
        JsonObj j = new JsonObj();
        // The object is encoded twice: its own JSON becomes the string field obj, which is escaped
        // inside the outer JSON. A null argument throws NullPointerException at getClass.
        j.clazz = o.getClass().getName();
        j.obj = BaseElvis.gson.toJson(o);
        return BaseElvis.gson.toJson(j);
    }

    // only for one level json strings
    public static HashMap<String, Object> json2map(String json1) throws Exception {

        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(json1);

        if (!je.isJsonObject()) {
            throw new Exception("Invalid top level json element");
        }

        // HashMap does not keep the key order of the input.
        HashMap<String, Object> map = new HashMap<>();

        JsonObject jo = je.getAsJsonObject();

        Set<Map.Entry<String, JsonElement>> js = jo.entrySet();

        for (Map.Entry<String, JsonElement> m : js) {

            JsonElement je2 = m.getValue();

            if (je2.isJsonNull()) {
                map.put(m.getKey(), null);
                continue;
            }

            // Arrays and nested objects end the conversion with an exception.
            if (!je2.isJsonPrimitive()) {
                throw new Exception("Nested json not supported");
            }

            JsonPrimitive jpr = je2.getAsJsonPrimitive();
            Object o;

            if (jpr.isNumber()) {
                // Numbers become int with any fraction cut off, so 2.7 becomes 2.
                o = jpr.getAsInt();
            } else if (jpr.isBoolean()) {
                o = jpr.getAsBoolean();
            } else if (jpr.isString()) {
                o = jpr.getAsString();
            } else {
                o = "unknown";
            }

            map.put(m.getKey(), o);

        }

        return map;

    }

}
