/*
 * Parses a question's JSON parameters into text, optional choice strings, an appearance string and
 * a StyleProps whose default font size is 24pt.
 */
package com.dalbevia.canvaslib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuestionProps {
    String txt = "";
    String[] choices;
    StyleProps style;
    public String appearance;

    QuestionProps(String params) {
        JSONObject json = null;
        try {
            json = new JSONObject(params);
            JSONObject styleobj = json.optJSONObject("style");
            style = new StyleProps(styleobj != null ? styleobj : new JSONObject(), "24pt");
            JSONArray arr = json.optJSONArray("choices");
            txt = json.optString("txt");
            // choices stays null when "choices" is absent or is not an array.
            if(arr != null) {
                choices = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    choices[i] = arr.optString(i);
                }
            }
            appearance = json.optString("appearance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
