/*
 * Parses a JSON string into a text value and a StyleProps with a 36pt default font size; invalid
 * JSON is only printed, leaving style null.
 */
package com.dalbevia.canvaslib;

import org.json.JSONException;
import org.json.JSONObject;

class TextProps {
    String txt = "";
    StyleProps style;

    TextProps(String params) {
        JSONObject json = null;
        try {
            json = new JSONObject(params);
            JSONObject styleobj = json.optJSONObject("style");
            style = new StyleProps(styleobj != null ? styleobj : new JSONObject(), "36pt");
            txt = json.optString("txt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
