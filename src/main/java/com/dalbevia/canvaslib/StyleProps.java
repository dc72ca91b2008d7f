/*
 * Reads style keys from a JSON object into strings, with a default for each absent key, and turns
 * them into Android drawing values when asked. Every colour getter goes through getColor. It
 * accepts "#..." strings through Color.parseColor or rgb()/rgba() strings matched by a regex. It
 * may force full opacity, swap in black or white for contrast, or apply a given alpha. Font-size
 * getters turn an "<n>pt" size into pixels at 96/72.
 */
package com.dalbevia.canvaslib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class StyleProps {
    private String fontColor;
    private String backColor;
    private String cardStyle;
    private String timerStyle;
    private String choiceBackColor;
    private String choiceFontColor;
    private String fontName;
    private String fontSize;
    private String fontFamily;
    private String textAlign;
    private String barColor;
    private Float cornerrad;
    private Double opacity;

    /**
     * Each missing key takes its default, as does an opacity or cornerrad that is not a number.
     */
    private void _init(JSONObject style, String defaultFontSize) {
        // Assignments run in order, and if one getString throws, the exception is only printed and
        // every later field stays null.
        try {
            fontName = style.has("fontName") ? style.getString("fontName") : "Roboto";
            fontFamily = style.has("fontFamily") ? style.getString("fontFamily") : "Roboto";
            fontSize = style.has("fontSize") ? style.getString("fontSize") : defaultFontSize;
            fontColor = style.has("fontColor") ? style.getString("fontColor") : "#000000";
            backColor = style.has("backColor") ? style.getString("backColor") : "rgba(255,255,255,0.7)";
            cardStyle = style.has("cardStyle") ? style.getString("cardStyle") : "rounded";

            opacity = style.optDouble("opacity", 0.7);
            choiceFontColor = style.has("choiceFontColor") ? style.getString("choiceFontColor") : "#ffffff";
            choiceBackColor = style.has("choiceBackColor") ? style.getString("choiceBackColor") : "rgba(255,0,0,0.7)";
            textAlign = style.has("align") ? style.getString("align") : "center";
            cornerrad = (float) style.optDouble("cornerrad", 0.0);
            barColor = style.has("barColor") ? style.getString("barColor") : "rgb(255,255,255)";
            timerStyle = style.has("timerStyle") ? style.getString("timerStyle") : "numbercircle";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * style must not be null: _init calls style.has without a null check and catches only
     * JSONException.
     */
    StyleProps(JSONObject style, String defaultFontSize) {
        _init(style, defaultFontSize);
    }

    /**
     * Uses integer arithmetic, so "24pt" gives 24*96/72 = 32 pixels, and a size not of the form
     * "<integer>pt" throws NumberFormatException.
     */
    public int getTextFontSizePx(Context cx) {
        return Integer.parseInt(fontSize.replace("pt", "")) * 96 / 72;
    }

    /**
     * The size is first mapped by CanvasLib.questionFontMap, whose result must still parse as
     * "<integer>pt".
     */
    public int getQuestionFontSizePx(Context cx) {
        return Integer.parseInt(CanvasLib.questionFontMap(fontSize).replace("pt", "")) * 96 / 72;
    }

    public int getChoiceFontSizePx(Context cx) {
        return Integer.parseInt(fontSize.replace("pt", "")) * 96 / 72;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontSize() {
        return fontSize;
    }

    public int getFontColor() {
        return getColor(fontColor, true);
    }

    public int getBackColor() {
        return getColor(backColor, false);
    }

    public int getBarColor() {
        return getColor(barColor, true);
    }

    public String getTimerStyle() {
        return timerStyle;
    }

    /**
     * For rgb/rgba backgrounds this gives opaque black or white, picked against the background's
     * brightness; a "#" background is returned as parsed.
     */
    public int getInverseBackColor() {
        return getColor(backColor, true, true, null);
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public Double getOpacity() {
        return opacity;
    }

    public Float getCornerRad() {
        return cornerrad;
    }

    public int getChoiceFontColor() {
        return getColor(choiceFontColor, true);
    }

    public int getChoiceBackColor() {
        return getColor(choiceBackColor, true);
    }

    /**
     * Substring tests check "left" before "right", and any other value gives CENTER.
     */
    public Paint.Align getTextAlign() {
        Paint.Align res = Paint.Align.CENTER;
        if(textAlign.contains("left"))
            res = Paint.Align.LEFT;
        else if(textAlign.contains("right"))
            res = Paint.Align.RIGHT;
        return res;
    }

    // Black for bright colours, white for dark ones (perceived luminance).
    private static int getContrastColor(int red, int green, int blue) {
        // The sum is divided as integers before widening, so rgb(128,128,128) gives 128000/1000 =
        // 128 and picks black.
        double y = (299 * red + 587 * green + 114 * blue) / 1000;
        return y >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * -1 tells the four-argument overload to use the rgba alpha or, for rgb, the style opacity.
     */
    private int getColor(String color, Boolean forceopacity) {
        return getColor(color, false, forceopacity, -1.f);
    }

    private int getColor(String color, Boolean contrast, Boolean forceopacity, Float opacity) {
        color = color.trim();
        // Hex colours go straight to Color.parseColor, so contrast and opacity never apply to
        // them.
        if(color.startsWith("#")) {
            return Color.parseColor(color);
        } else {
            Pattern pattern;
            if(color.startsWith("rgba"))
                pattern = Pattern.compile("rgba *\\([ ]*([0-9]+),[ ]*([0-9]+),[ ]*([0-9]+),[ ]*([+-]?([0-9]*[.])?[0-9]+)\\)");
            else
                pattern = Pattern.compile("rgb *\\([ ]*([0-9]+),[ ]*([0-9]+),[ ]*([0-9]+)[ ]*\\)");
            Matcher matcher = pattern.matcher(color);
            // A string matching neither pattern, such as one with a space before a comma, falls
            // through to opaque white.
            if(matcher.matches()) {
                int red = Integer.valueOf(matcher.group(1));
                int green = Integer.valueOf(matcher.group(2));
                int blue = Integer.valueOf(matcher.group(3));
                if(contrast) {
                    Boolean isWhite = getContrastColor(red, green, blue) == Color.WHITE;
                    red = isWhite ? 255 : 0;
                    green = isWhite ? 255 : 0;
                    blue = isWhite ? 255 : 0;
                }
                // Alpha is 1 when forced; otherwise it is the colour's own alpha or the style
                // opacity when the caller passed -1, and the caller's value in all other cases.
                // For example, rgba(255,0,0,0.5) unforced gives round(127.5) = 128.
                Float op = color.startsWith("rgba") ? Float.valueOf(matcher.group(4)) : this.opacity.floatValue();
                if(forceopacity)
                    opacity = 1.f;
                else if(opacity == -1.f)
                    opacity = op;
                return Color.argb(Math.round(255 * opacity), red, green, blue);
            }
            return Color.WHITE;
        }
    }

    /**
     * Applies an alpha from 0 to 1 to an rgb/rgba bar colour, overriding any alpha written in the
     * string.
     */
    public int getBarColorWithAlpha(Float alpha) {
        return getColor(barColor, false, false, alpha);
    }
}
