package io.validate.util;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class Util {

    /**
     * Each entry becomes one string property of the request body.
     */
    public static JSONObject convertHashMapToJsonObject(HashMap<String, String> map) {
        return new JSONObject(map);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
