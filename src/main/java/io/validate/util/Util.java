package io.validate.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Each entry becomes one string property of the request body.
     */
    public static JSONObject convertHashMapToJsonObject(HashMap<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * The body as a JSON object; a body that is none (an error's text, an empty body) becomes
     * {"message": body}.
     */
    public static JSONObject parseJsonObject(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject(Collections.singletonMap("message", body));
        }
    }

    /**
     * The failure body's "errors" (each key an array of messages), or, when it has none, its
     * message as {"message": [message]}.
     */
    public static JSONObject getErrors(JSONObject body) {
        JSONObject errors = body.optJSONObject("errors");
        return errors != null ? errors : new JSONObject(Collections.singletonMap("message", new JSONArray().put(body.optString("message"))));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
