/*
 * Turns a JSON object into a flat map from dotted key paths to string values. flatten creates an
 * insertion-ordered map and lets flattenRecursive walk nested objects, building each path with
 * newPrefix. For example, {"a":{"b":1},"c":true} gives "a.b" mapped to "1" and "c" mapped to
 * "true".
 */
package com.briritia.notifications.android.dpp.utility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONFlattener {

    public static Map<String, String> flatten(JSONObject obj){
        Map<String, String> flatJson = new LinkedHashMap<String,String>();
        flattenRecursive(obj, "", flatJson);
        return flatJson;
    }

    private static void flattenRecursive(Object obj, String prefix,
                                  Map<String, String> map) {
        if (obj instanceof JSONObject) {
            JSONObject jObj = (JSONObject) obj;
            if (jObj == JSONObject.NULL) {
                map.put(prefix, null);
            }
            else {
                Iterator<String> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object newObj = jObj.opt(key);
                    // Only nested objects recurse; an array or JSON null value is stored as its
                    // String.valueOf text, so {"c":[1,2]} gives "[1,2]" and a JSON null gives
                    // "null". An empty nested object adds no entries.
                    if (newObj instanceof JSONObject) {
                        flattenRecursive(newObj, newPrefix(prefix, key),
                                map);
                    } else {
                        map.put(newPrefix(prefix, key), String.valueOf(newObj));
                    }
                }
            }
        } else if (obj instanceof JSONArray) {
            JSONArray jArray = (JSONArray) obj;
            for (int i = 0; i < jArray.length(); i++) {
                Object newObj = jArray.opt(i);
                flattenRecursive(newObj, prefix + "[" + i + "]", map);
            }
        }
    }

    private static String newPrefix(String prefix, String nextToken) {
        String ret;
        // An empty prefix marks the top level, so top-level keys get no leading dot.
        if ("".equals(prefix)) {
            ret = nextToken;
        }
        else {
            StringBuilder builder = new StringBuilder(prefix);
            builder.append('.');
            builder.append(nextToken);
            ret = builder.toString();
        }

        return ret;
    }
}
