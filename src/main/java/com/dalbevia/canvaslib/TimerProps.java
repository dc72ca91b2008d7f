/*
 * Parses timer parameters from a JSON string: time and the "maxtimestr" value as strings, a
 * percent, optional bar sizes, and a StyleProps with a 36pt default.
 */
package com.dalbevia.canvaslib;

import org.json.JSONException;
import org.json.JSONObject;

class TimerProps {
    public String time = "";
    public String maxtime = "";
    public Double percent = 0.0;
    public Float barWidth = null;
    public Float barHeight = null;
    public StyleProps style;

    public TimerProps(String params) {
        JSONObject json = null;
        try {
            json = new JSONObject(params);
            JSONObject styleobj = json.optJSONObject("style");
            style = new StyleProps(styleobj != null ? styleobj : new JSONObject(), "36pt");
            time = json.optString("time");
            maxtime = json.optString("maxtimestr");
            // optDouble gives NaN when "percent" is absent or not numeric.
            percent = json.optDouble("percent");
            // The bar sizes stay null unless their key exists, and a non-numeric value becomes
            // NaN.
            if(json.has("barWidth"))
                barWidth = (float)json.optDouble("barWidth");
            if(json.has("barHeight"))
                barHeight = (float)json.optDouble("barHeight");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
