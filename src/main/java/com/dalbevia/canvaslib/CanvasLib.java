/*
 * Renders text cards, countdown timers and multiple-choice question cards into Android bitmaps and
 * returns them as PNG bytes with JSON geometry in a CanvasLibResult. Each public Draw method
 * parses a JSON property string through TextProps, TimerProps or QuestionProps, sizes the content
 * in logical units, and draws on a canvas scaled up by 2 (4 for most timer styles), so the PNG has
 * more pixels than the sizes it reports. DrawQuestion hands the "choice-cards" appearance to
 * DrawChoiceCards, which calls DrawText once per choice with a shared forced width and stacks the
 * results. The Draw methods load their typeface through getFontFromRes, which copies a bundled
 * font resource to a temporary cache file. Text placement uses getCanvasTransformX and
 * getCanvasTransformY.
 */
package com.dalbevia.canvaslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share no state other than the temporary font
 * files written to the cache directory.
 */
public class CanvasLib {

    /**
     * Maps a text size string to a question size, ignoring case: "24pt" gives "28pt" and "36pt"
     * gives "40pt", while "18pt" and any other value keep the "22pt" default. The empty first
     * branch only stops "18pt" from reaching the "24pt" test. The "36pt" test stands alone, but no
     * input can match two branches.
     */
    static String questionFontMap(String textFontSize) {
        String questionFontSize = "22pt";
        if (textFontSize.compareToIgnoreCase("18pt") == 0) {
        } else if (textFontSize.compareToIgnoreCase("24pt") == 0) {
            questionFontSize = "28pt";
        }
        if (textFontSize.compareToIgnoreCase("36pt") == 0) {
            questionFontSize = "40pt";
        }
        return questionFontSize;
    }

    /**
     * Gives the radius, in logical units, of the marker circle drawn beside each choice in
     * DrawQuestion. It is 27 for "24pt", 34 for "36pt", and 22 for "18pt" or any other value, with
     * case ignored.
     */
    private static int radChoiceMap(String textFontSize) {
        int r = 22;
        if (textFontSize.compareToIgnoreCase("18pt") == 0) {
        } else if (textFontSize.compareToIgnoreCase("24pt") == 0) {
            r = 27;
        }
        if (textFontSize.compareToIgnoreCase("36pt") == 0) {
            r = 34;
        }
        return r;
    }

    /**
     * Passes -1, which the three-argument overload reads as "no forced width", so the card can
     * shrink to fit short text.
     */
    public static CanvasLibResult DrawText(Context context, String props) {
        return DrawText(context, props, -1);
    }

    /**
     * Renders a single text card whose wrap width is either forced or at most 519 logical units.
     * The result holds a PNG at twice the logical size and JSON with the logical width and height.
     */
    public static CanvasLibResult DrawText(Context context, String props, int forceW) {
        TextProps tp = new TextProps(props);
        // Padding is 10 for "18pt", 20 for "36pt" and 15 otherwise. Unlike the map helpers, this
        // comparison is case-sensitive.
        int padding = 15;
        if (tp.style.getFontSize().equals("18pt")) {
            padding = 10;
        } else if (tp.style.getFontSize().equals("36pt")) {
            padding = 20;
        }
        String strFontName = tp.style.getFontName();
        float fontSize = tp.style.getTextFontSizePx(context);
        // The wrap width keeps the card, with padding on both sides, inside 550 logical units;
        // with padding 15 it is 519.
        int maxW = 550 - padding * 2 - 1;

        if (forceW != -1) {
            maxW = forceW;
        }

        Typeface mtypeface = getFontFromRes(context, strFontName);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(tp.style.getFontColor());
        textPaint.setTypeface(mtypeface);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(tp.style.getTextAlign());
        textPaint.setAntiAlias(true);

        float textWidth = textPaint.measureText(tp.txt);
        // With no forced width, text that fits on one line shrinks the layout to its measured
        // width rounded up, so the card hugs the text. For example, a text measuring 200.3 wide
        // gives a maxW of 201.
        if (forceW == -1 && textWidth < maxW)
            maxW = (int) Math.ceil(textWidth);

        // The 0.82 multiplier packs lines closer than the font's own spacing. Turning off
        // include-pad makes getHeight cover only the lines themselves.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(tp.txt, 0, tp.txt.length(), textPaint, maxW);
        StaticLayout staticLayout = builder
                .setLineSpacing(0.0f, 0.82f) // 0.82x line spacing multiplier
                .setIncludePad(false)
                .build();

        // widest line, never narrower than a forced width
        int maxLW = forceW == -1 ? 0 : maxW;
        // The layout's own width would just be maxW, so each line's character range is measured
        // instead to find the advance width of the widest wrapped line.
        for (int i = 0; i < staticLayout.getLineCount(); i++)
            maxLW = Math.max(maxLW, (int) textPaint.measureText(tp.txt, staticLayout.getLineStart(i), staticLayout.getLineEnd(i)));

        Size textSize = new Size(maxLW, staticLayout.getHeight());
        // For example, a widest line of 200 and a layout height of 60 with padding 15 give a 230
        // by 90 box, drawn into a 460 by 180 pixel bitmap.
        Size textBoxSize = new Size(textSize.cx + padding * 2, textSize.cy + padding * 2);

        int canvasWidth = textBoxSize.cx * 2;
        int canvasHeight = textBoxSize.cy * 2;

        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        Canvas truecanvas = new Canvas(bitmap);

        // Scaling by 2 lets the rest of the method draw in logical units while the bitmap holds
        // double resolution; the JSON later reports the halved sizes.
        truecanvas.scale(2f, 2f);

        // Clears the bitmap to fully transparent, so the areas outside rounded corners, or the
        // whole background when the card style is "none", stay see-through.
        truecanvas.drawARGB(0, 0, 0, 0);

        // Covers the whole logical area, half the bitmap's pixel size in each direction.
        RectF r = new RectF(0, 0, canvasWidth / 2, canvasHeight / 2);

        Paint backPaint = new Paint();

        backPaint.setColor(tp.style.getBackColor());


        // "rounded" uses the style's corner radius when it is positive and 20 otherwise. Every
        // other style gets square corners, and "none" draws no background at all.
        float rad = 0f;
        if (tp.style.getCardStyle().equals("rounded")) {
            if (tp.style.getCornerRad() > 0f) {
                rad = tp.style.getCornerRad();
            } else {
                rad = 20f;
            }
        }

        if (!tp.style.getCardStyle().equals("none")) {
            truecanvas.drawRoundRect(r, rad, rad, backPaint);
        }

        // Wrapping the translate in save and restore returns the canvas to the scaled origin after
        // the text is drawn.
        truecanvas.save();

        // The helpers put the layout origin at the x that suits the paint's alignment, and place
        // the first baseline 3 × padding below the top.
        truecanvas.translate(getCanvasTransformX(staticLayout, canvasWidth, padding), getCanvasTransformY(staticLayout, padding));

        staticLayout.draw(truecanvas);

        truecanvas.restore();

        CanvasLibResult clr = new CanvasLibResult();

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect. If compress throws, the
            // exception is printed, the image is left unset and the JSON is still built.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            clr.image = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject resultJson = new JSONObject();
        try {
            // Reports logical units, half the bitmap's pixel size. DrawChoiceCards reads these two
            // fields to stack its cards.
            resultJson.put("width", canvasWidth / 2);
            resultJson.put("height", canvasHeight / 2);
            clr.json = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clr;
    }

    /**
     * Renders a timer as a number, a ring or pie, a bar, or a number combined with a ring or bar,
     * chosen by the timer style. tp.time is the text drawn, tp.maxtime sizes the digit box and
     * tp.percent is the filled fraction.
     */
    public static CanvasLibResult DrawTimer(Context context, String props) {


        TimerProps tp = new TimerProps(props);

        boolean drawCircle = false;
        boolean drawNumber = true;
        boolean drawBar = false;

        // "circular" draws a pie only, "numbercircular" a ring with the number, "bar" a bar only,
        // and "numberbar" the number above a bar. Any other style value draws the number alone.
        // drawCircle means some shape is drawn, and that includes bars.
        if (tp.style.getTimerStyle().equals("circular") ||
                tp.style.getTimerStyle().equals("numbercircular") ||
                tp.style.getTimerStyle().equals("bar") ||
                tp.style.getTimerStyle().equals("numberbar")
        ) {
            drawCircle = true;
        }

        if (tp.style.getTimerStyle().equals("circular") ||
                tp.style.getTimerStyle().equals("bar")) {
            drawNumber = false;
        }

        if (tp.style.getTimerStyle().equals("bar") ||
                tp.style.getTimerStyle().equals("numberbar")) {
            drawBar = true;
        }

        // The "bar" style alone is drawn at scale 1; every other style is drawn at scale 4.
        boolean barOnly = false;
        if (drawBar && !drawNumber) {
            barOnly = true;
        }

        String strFontName = tp.style.getFontName();
        float fontSize = tp.style.getTextFontSizePx(context);

        Typeface mtypeface = getFontFromRes(context, tp.style.getFontName());
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(mtypeface);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setColor(tp.style.getFontColor());
        // The box is sized from maxtime, so its size stays fixed as the time counts down. Without
        // a number, "30" serves only to size the shape.
        String maxstring = "30";
        if (drawNumber) {
            maxstring = tp.maxtime;
        }
        float numTextWidth = textPaint.measureText(maxstring);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // bottom minus top spans the font's full vertical extent, so the box can hold any glyph of
        // the font.
        int textHeight = Math.round(fm.bottom - fm.top);

        Size digitSize = new Size(Math.round(numTextWidth), textHeight);
        Size contentSize = new Size(digitSize.cx, digitSize.cy);
        // The diameter is the digit box's diagonal plus 15, so the box fits inside the circle with
        // room to spare. A 30 by 40 box gives 50 + 15 = 65.
        double circleDiameter = Math.sqrt(Math.pow((double) contentSize.cx, 2) + Math.pow((double) contentSize.cy, 2)) + 15;

        int trackThickness = 15;


        // digitBoxSize and shapeSize start out as the same object as contentSize. contentSize is
        // later given a new object rather than changed, so digitBoxSize keeps the digit
        // dimensions.
        Size digitBoxSize = contentSize;

        Size shapeSize = contentSize;


        if (drawCircle) {

            if (drawBar) {
                if (drawNumber) {
                    // For "numberbar" the width is the diameter and the height is the digit height
                    // plus the 15-high track below it; 30 by 40 digits give 65 by 55.
                    int boxWidth = (int) Math.round(circleDiameter);
                    int boxHeight = trackThickness;
                    if (drawNumber) {
                        boxHeight += contentSize.cy;
                    }

                    shapeSize = new Size(boxWidth, boxHeight);
                    trackThickness = 15;
                } else { //not drawNumber

                    //do a size based on the inner box size.
                    if (tp.barWidth == null)
                        tp.barWidth = digitBoxSize.cx * 20 * 0.001363635f;
                    if (tp.barHeight == null)
                        tp.barHeight = 140 * 0.001363635f;
                    // barWidth and barHeight are held multiplied by 0.001363635, and dividing by
                    // the same factor undoes it. The defaults therefore give a bar 20 times the
                    // digit width by 140, for example 600 by 140 for 30-wide digits.
                    shapeSize = new Size(Math.round(tp.barWidth / 0.001363635f), Math.round(tp.barHeight / 0.001363635f));

                    // The track thickness is 4% of the bar height, with a minimum of 2; a height
                    // of 140 gives round(5.6) = 6.
                    trackThickness = Math.max(2, Math.round(shapeSize.cy * 0.04f));
                }

                // The content area becomes the shape's size, so the canvas is sized to the shape
                // and the digits are later centred inside it.
                contentSize = new Size(0 + shapeSize.cx, 0 + shapeSize.cy);

            } else { //not drawBar, just circle

                if (drawNumber) {
                    // With a number, the square grows by the 15 stroke so the whole ring fits (65
                    // becomes 80). The pie without a number stays at the diameter.
                    shapeSize = new Size((int) Math.round(circleDiameter) + trackThickness, (int) Math.round(circleDiameter) + trackThickness);
                } else {
                    shapeSize = new Size((int) Math.round(circleDiameter), (int) Math.round(circleDiameter));
                }
                contentSize = new Size(0 + shapeSize.cx, 0 + shapeSize.cy);
            }
        }

        int widthBoxSize = digitBoxSize.cx;
        int heightBoxSize = digitBoxSize.cy;
        Size drawAreaSize = contentSize;
        // Multiplies the content size by the draw scale, so an 80 by 80 ring becomes a 320 by 320
        // pixel bitmap. "bar" keeps its content size in pixels.
        int canvasWidth = contentSize.cx * (barOnly ? 1 : 4);
        int canvasHeight = contentSize.cy * (barOnly ? 1 : 4);

        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

        Canvas truecanvas = new Canvas(bitmap);

        truecanvas.scale((barOnly ? 1f : 4f), (barOnly ? 1f : 4f));

        truecanvas.drawARGB(0, 0, 0, 0);




        if (drawCircle) {

            Paint piePaint = new Paint();
            Paint bkPaint = new Paint();

            piePaint.setColor(tp.style.getBarColor());

            // piePaint strokes the filled part in the bar colour. bkPaint strokes the full track
            // behind it in the colour getBarColorWithAlpha(0.2f) returns, at the same thickness.
            piePaint.setStrokeWidth(trackThickness);

            if (drawBar) {//drawBar
                piePaint.setStyle(Paint.Style.STROKE);
            } else {
                piePaint.setStyle(Paint.Style.STROKE);
            }


            bkPaint.setColor(tp.style.getBarColorWithAlpha(0.2f));
            bkPaint.setStrokeWidth(trackThickness);
            bkPaint.setStyle(Paint.Style.STROKE);

            if (drawBar) {

                if (drawNumber) {
                    Path pathBack = new Path();
                    // The stroke is centred on the path, so placing it half a stroke above the
                    // bottom fills exactly the lowest trackThickness rows.
                    pathBack.moveTo(0, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    // The background track runs the full width of the draw area.
                    pathBack.lineTo(drawAreaSize.cx, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);

                    truecanvas.drawPath(pathBack, bkPaint);

                    Path pathFore = new Path();
                    pathFore.moveTo(0, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    // percent works as a fraction of the width: 0.4 on a 65-wide bar draws the
                    // filled part up to x 26.
                    pathFore.lineTo(drawAreaSize.cx * tp.percent.floatValue(), drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    truecanvas.drawPath(pathFore, piePaint);

                    // A 1 px outline around the bottom trackThickness rows. It runs from y =
                    // height - 15 + 0.5 to height - 0.5 and is inset half a pixel at the right so
                    // the line stays on the bitmap.
                    piePaint.setStrokeWidth(1);
                    // border
                    Path pathStroke = new Path();
                    pathStroke.moveTo(0, drawAreaSize.cy - trackThickness + piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(drawAreaSize.cx - piePaint.getStrokeWidth() / 2.0f, drawAreaSize.cy - trackThickness + piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(drawAreaSize.cx - piePaint.getStrokeWidth() / 2.0f, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(0, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);

                    pathStroke.lineTo(0, drawAreaSize.cy - trackThickness + piePaint.getStrokeWidth() / 2.0f);

                    truecanvas.drawPath(pathStroke, piePaint);
                } else {

                    // Stroking at the full bar height makes each line cover the bar vertically.
                    // With a height of 140 and a track of 6, the line sits at y 67 and its stroke
                    // spans -3 to 137.
                    piePaint.setStrokeWidth(contentSize.cy);
                    bkPaint.setStrokeWidth(contentSize.cy);

                    Path pathBack = new Path();
                    pathBack.moveTo(0, drawAreaSize.cy / 2 - trackThickness / 2.0f);
                    pathBack.lineTo(drawAreaSize.cx, drawAreaSize.cy / 2 - trackThickness / 2.0f);
                    truecanvas.drawPath(pathBack, bkPaint);

                    Path pathFore = new Path();
                    pathFore.moveTo(0, drawAreaSize.cy / 2 - trackThickness / 2.0f);
                    pathFore.lineTo(drawAreaSize.cx * tp.percent.floatValue(), drawAreaSize.cy / 2 - trackThickness / 2.0f);
                    truecanvas.drawPath(pathFore, piePaint);

                    // The outline uses a trackThickness-wide stroke and its path is inset by half
                    // of that, so the border is drawn inside the bitmap edges.
                    piePaint.setStrokeWidth(trackThickness);

                    // border
                    Path pathStroke = new Path();
                    pathStroke.moveTo(0, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(drawAreaSize.cx - piePaint.getStrokeWidth() / 2.0f, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(drawAreaSize.cx - piePaint.getStrokeWidth() / 2.0f, piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(trackThickness / 2, piePaint.getStrokeWidth() / 2.0f);
                    pathStroke.lineTo(0, drawAreaSize.cy - piePaint.getStrokeWidth() / 2.0f);

                    truecanvas.drawPath(pathStroke, piePaint);
                }
            } else {

                if (!drawNumber) {

                    {
                        RectF rect = new RectF(0, 0, Math.round(circleDiameter) / 2.0f, Math.round(circleDiameter) / 2);
                        rect.offset((Math.round(circleDiameter) / 2.0f) / 2.0f, (Math.round(circleDiameter) / 2.0f) / 2.0f);

                        // A stroke half as wide as the box, on a circle of diameter
                        // circleDiameter/2, covers the whole disc, so "circular" draws a pie rather
                        // than a ring. With circleDiameter 65 the circle sits 16.25 in from each
                        // edge, and the 33-wide stroke reaches the box edges.
                        piePaint.setStrokeWidth((int) (Math.round(circleDiameter / 2)));
                        bkPaint.setStrokeWidth(piePaint.getStrokeWidth());

                        Path path1 = new Path();
                        // A start angle of -90 begins at 12 o'clock; the pie below sweeps
                        // clockwise by percent × 360, so 0.25 fills a quarter.
                        path1.addArc(rect, -90, 360);

                        truecanvas.drawPath(path1, bkPaint);

                        Path path2 = new Path();
                        path2.addArc(rect, -90, (float) (tp.percent.doubleValue() * 360.0));
                        truecanvas.drawPath(path2, piePaint);

                        // A 1 px circle inscribed in the draw area, inset half a pixel so it is
                        // not clipped. Both dimensions use the width, which equals the height for
                        // circle styles.
                        piePaint.setStrokeWidth(1); //outer border
                        Path p = new Path();
                        RectF rectF = new RectF(0, 0, drawAreaSize.cx - piePaint.getStrokeWidth(), drawAreaSize.cx - piePaint.getStrokeWidth());
                        rectF.offset((piePaint.getStrokeWidth()) / 2.0f, (piePaint.getStrokeWidth()) / 2.0f);
                        p.addArc(rectF, -90, 360);
                        truecanvas.drawPath(p, piePaint);
                    }
                } else {

                    // Offsetting by half the 15 stroke, with shapeSize 15 larger than circleDiameter,
                    // keeps the whole ring inside the bitmap.
                    RectF rect = new RectF(0, 0, Math.round(circleDiameter), Math.round(circleDiameter));
                    rect.offset((piePaint.getStrokeWidth()) / 2.0f, (piePaint.getStrokeWidth()) / 2.0f);

                    Path p = new Path();
                    p.addArc(rect, -90, 360);

                    // Draws the full faint ring first, then the filled arc of percent × 360
                    // degrees over it from 12 o'clock.
                    truecanvas.drawPath(p, bkPaint);

                    Path p2 = new Path();
                    p2.addArc(rect, -90, (float) (tp.percent.doubleValue() * 360.0));

                    truecanvas.drawPath(p2, piePaint);

                    // outer and inner border rings
                    piePaint.setStrokeWidth(1);
                    RectF rectF = new RectF(0, 0, drawAreaSize.cx - piePaint.getStrokeWidth(), drawAreaSize.cx - piePaint.getStrokeWidth());
                    rectF.offset((piePaint.getStrokeWidth()) / 2.0f, (piePaint.getStrokeWidth()) / 2.0f);
                    Path p3 = new Path();
                    p3.addArc(rectF, -90, 360);

                    // The second 1px ring sits trackThickness inside the outer one, so the two rings
                    // bracket the coloured track.
                    int pw = trackThickness * 2;
                    // For an 80 by 80 area the outer ring has a diameter of 79, offset by 0.5, and
                    // this one has a diameter of 50, offset by 15. The 15-wide track, centred on a
                    // 65 circle, spans radius 25 to 40 between them.
                    RectF rectF2 = new RectF(0, 0, drawAreaSize.cx - pw, drawAreaSize.cx - pw);
                    rectF2.offset(trackThickness, trackThickness);
                    p3.addArc(rectF2, -90, 360);

                    truecanvas.drawPath(p3, piePaint);
                }

            }


        } //draw circle

        // Centres the digit box in the draw area; with a bar it is raised by trackThickness / 2,
        // which is 7 in integer division. For "numberbar" with 40-high digits, 27.5 - 20 - 7 =
        // 0.5, so the digits sit just above the 15-high track.
        if (drawNumber) {

            truecanvas.save();
            truecanvas.translate(drawAreaSize.cx / 2f - digitBoxSize.cx / 2f, drawAreaSize.cy / 2f - digitBoxSize.cy / 2f - (drawBar ? trackThickness / 2 : 0));
            // The paint is centre-aligned, so x is the box centre. The baseline sits the font's
            // descent above the box bottom, so descenders end at the box edge.
            truecanvas.drawText(tp.time, digitBoxSize.cx / 2f, digitBoxSize.cy - fm.descent - 0, textPaint);
            truecanvas.restore();
        }

        CanvasLibResult clr = new CanvasLibResult();

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            clr.image = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("width", canvasWidth / 2);
            resultJson.put("height", canvasHeight / 2);
            clr.json = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clr;
    }

    /**
     * Draws each choice as its own text card, all sharing one width, and stacks the cards 15
     * apart. The cards are returned as PNGs in the choices field, and the layout is returned in
     * the JSON. This method sets no image field.
     */
    public static CanvasLibResult DrawChoiceCards(Context context, String props) {

        QuestionProps tp = new QuestionProps(props);

        int maxChoiceWidth = 0;
        //need to find the largest by scanning choices
        for (int i = 0; i < tp.choices.length; i++) {
            String choiceText = tp.choices[i];
            // Measures with the plain text size from getTextFontSizePx, the same size DrawText
            // later uses for each card.
            TextPaint textPaint = new TextPaint();

            String strFontName = tp.style.getFontName();

            Typeface mtypeface = getFontFromRes(context, strFontName);

            textPaint.setTypeface(mtypeface);

            textPaint.setTextSize(tp.style.getTextFontSizePx(context));

            textPaint.setTextAlign(Paint.Align.CENTER);

            textPaint.setAntiAlias(true);

            maxChoiceWidth = Math.max(maxChoiceWidth, Math.round(textPaint.measureText(choiceText)));

        }

        // Caps the shared width at 550, so longer choices wrap inside their cards.
        maxChoiceWidth = Math.round(Math.min(maxChoiceWidth, 550));


        JSONArray choiceRects = new JSONArray();
        JSONObject resultJson = new JSONObject();
        CanvasLibResult clr = new CanvasLibResult();
        clr.choices = new byte[tp.choices.length][];

        try {
            int maxW = 0, maxY = 0;
            for (int i = 0; i < tp.choices.length; i++) {
                // Each choice re-parses the original props, so every card starts from the same
                // settings. Only the text, a corner radius of 8 and the font size resolved by the
                // parsed style are overwritten, and a style object is created if props lacks one.
                JSONObject jo = new JSONObject(props);
                String choiceText = tp.choices[i];
                jo.put("txt", choiceText);
                if (!jo.has("style"))
                    jo.put("style", new JSONObject());
                JSONObject jstyle = jo.getJSONObject("style");
                jstyle.put("cornerrad", 8.0);
                jstyle.put("fontSize", tp.style.getFontSize());
                // The forced width starts each card's widest-line measure at maxChoiceWidth, so
                // every card is maxChoiceWidth plus twice the padding wide.
                CanvasLibResult res = DrawText(context, jo.toString(), maxChoiceWidth);
                JSONObject cardJson = new JSONObject(res.json);
                // Sums the card heights and adds 15 between cards: three cards 60 high give 60 +
                // 15 + 60 + 15 + 60 = 210.
                maxY += cardJson.getInt("height");
                if (i != 0)
                    maxY += 15;
                maxW = Math.max(maxW, cardJson.getInt("width"));
                choiceRects.put(new JSONObject(res.json));
                clr.choices[i] = res.image;
            }

            resultJson.put("width", maxW);
            resultJson.put("height", maxY);
            resultJson.put("centerx", maxW / 2);
            resultJson.put("centery", maxY / 2);

            // Second pass gives each card its place. In that example the y values are 0, 75 and
            // 150 and the centery values are 30, 105 and 180, with x 0 and a shared centerx.
            int currentY = 0;
            for (int i = 0; i < tp.choices.length; i++) {
                choiceRects.getJSONObject(i).put("x", 0);
                choiceRects.getJSONObject(i).put("y", currentY);
                choiceRects.getJSONObject(i).put("centerx", maxW / 2);
                choiceRects.getJSONObject(i).put("centery", choiceRects.getJSONObject(i).getInt("height") / 2 + currentY);
                currentY += choiceRects.getJSONObject(i).getInt("height") + 15;

            }

            resultJson.put("choiceRects", choiceRects);

            clr.json = resultJson.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clr;
    }

    /**
     * Draws a question card with its choices beneath it on one 550-wide bitmap. A separate
     * highlight-border PNG for each choice goes into choices, and the JSON gives the card's size
     * and each choice's rectangle.
     */
    public static CanvasLibResult DrawQuestion(Context context, String props) {

        QuestionProps tp = new QuestionProps(props);

        // Delegates with the raw props string, which DrawChoiceCards parses again itself.
        if (tp.appearance.equals("choice-cards")) {
            return DrawChoiceCards(context, props);
        }

        int padding = 15;
        if (tp.style.getFontSize().equals("18pt")) {
            padding = 10;
        } else if (tp.style.getFontSize().equals("36pt")) {
            padding = 20;
        }

        String strFontName = tp.style.getFontName();

        float fontSize = tp.style.getQuestionFontSizePx(context);
        float choiceFontSize = tp.style.getChoiceFontSizePx(context);

        // Lettered and numbered cards get no extra row spacing and a marker circle sized by
        // radChoiceMap. Other appearances get 15 extra spacing above each row and a marker radius
        // of 0.
        boolean addNumber = tp.appearance.equals("question-card-lettered") || tp.appearance.equals("question-card-numbered");
        int extraChoiceSpacing = tp.appearance.equals("question-card-lettered") || tp.appearance.equals("question-card-numbered") ? 0 : 15;
        int radChoice = tp.appearance.equals("question-card-lettered") || tp.appearance.equals("question-card-numbered") ? radChoiceMap(tp.style.getFontSize()) : 0;

        Typeface mtypeface = getFontFromRes(context, strFontName);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(tp.style.getFontColor());
        textPaint.setTypeface(mtypeface);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // The wrap width is 519 at padding 15. Because the paint is centre-aligned, each line is
        // centred on the layout's left edge, and the later translate to x 275 centres the question
        // on the card.
        StaticLayout staticLayout = new StaticLayout(tp.txt, textPaint,
                550 - padding * 2 - 1, Layout.Alignment.ALIGN_NORMAL, 0.82f, 0.0f, false);

        TextPaint choicePaint = new TextPaint();
        choicePaint.setColor(tp.style.getFontColor());
        choicePaint.setTypeface(mtypeface);
        choicePaint.setTextSize(choiceFontSize);
        choicePaint.setTextAlign(Paint.Align.LEFT);
        choicePaint.setAntiAlias(true);

        StaticLayout choiceLayouts[] = new StaticLayout[tp.choices.length];

        for (int i = 0; i < tp.choices.length; i++) {
            // Leaves room for the padding and the marker circle: with padding 15 and radius 27 the
            // width is 550 - 45 - 54 - 1 = 450.
            choiceLayouts[i] = new StaticLayout(tp.choices[i], choicePaint,
                    550 - padding * 3 - radChoice * 2 - 1, Layout.Alignment.ALIGN_NORMAL, 0.82f, 0, false);
        }


        Size questionSize = new Size(staticLayout.getWidth(), staticLayout.getHeight());
        Size questionBoxSize = new Size(questionSize.cx + padding * 2, questionSize.cy + padding * 2);

        Size choiceSize = new Size(0, 0);

        // Rows start below the question box, which is the question height plus padding above and
        // below.
        int currentY = questionBoxSize.cy;

        Rect choiceRects[] = new Rect[tp.choices.length];

        for (int i = 0; i < tp.choices.length; i++) {

            choiceSize = new Size(choiceLayouts[i].getWidth(), choiceLayouts[i].getHeight());
            int rowHeight = 0;
            // A row is as tall as the taller of the choice text and the marker diameter: a 30-high
            // line with radius 27 gives 54.
            if (choiceSize.cy > radChoice * 2) {
                rowHeight = choiceSize.cy;
            } else {
                rowHeight = radChoice * 2;
            }

            // Each row spans x from padding to 550 - padding; the top includes any extra spacing.
            choiceRects[i] = new Rect(padding, currentY + extraChoiceSpacing, padding + 550 - padding * 2, currentY + extraChoiceSpacing + rowHeight);
            int growBit = 0;
            if (choiceRects[i].height() != radChoice * 2) {

                growBit = choiceSize.cy;

            }
            // Advances by row height, extra spacing and padding. With a question box of 100 and a
            // 54 row on a lettered card, the row covers 100 to 154 and the next starts at 169.
            currentY += choiceRects[i].height() + extraChoiceSpacing + padding;

        }
        // The logical height is currentY plus padding / 2 in integer division: 169 + 7 = 176
        // logical units, so 352 pixels, on a 1100-pixel-wide bitmap.
        Bitmap bitmap = Bitmap.createBitmap(550 * 2, ((currentY + padding / 2) * 2), Bitmap.Config.ARGB_8888);

        Log.i("density", "" + bitmap.getDensity());

        Canvas truecanvas = new Canvas(bitmap);

        truecanvas.scale(2f, 2f);

        truecanvas.drawARGB(0, 0, 0, 0);

        // Covers the full logical card, the same height the JSON reports.
        RectF r = new RectF(0, 0, 550, ((currentY + padding / 2) * 2) / 2);

        Paint backPaint = new Paint();
        backPaint.setColor(tp.style.getBackColor());

        float rad = 0f;
        if (tp.style.getCardStyle().equals("rounded")) {
            if (tp.style.getCornerRad() > 0f) {
                rad = tp.style.getCornerRad();
            } else {
                rad = 20f;
            }
        }

        if (!tp.style.getCardStyle().equals("none")) {
            truecanvas.drawRoundRect(r, rad, rad, backPaint);
        }

        // Moves the origin to the card's centre x and puts the first baseline at 3 × padding. The
        // opposite translate below restores it in place of save and restore, so the two must stay
        // paired.
        truecanvas.translate(550 / 2, padding * 3 - ((float) staticLayout.getLineBaseline(0)));
        staticLayout.draw(truecanvas);

        truecanvas.translate(-550 / 2, -(padding * 3 - ((float) staticLayout.getLineBaseline(0))));

        CanvasLibResult clr = new CanvasLibResult();
        clr.choices = new byte[tp.choices.length][];

        double textMetrics = staticLayout.getLineBaseline(0);
        double questionHeight = staticLayout.getHeight();

        for (int i = 0; i < tp.choices.length; i++) {

            int rowTop = choiceRects[i].top;
            // Draws the choice text to the right of the marker, at x 2 × radius + 2 × padding (84
            // for radius 27 and padding 15), at the row's top.
            truecanvas.translate(radChoice * 2 + padding * 2, rowTop);
            choiceLayouts[i].draw(truecanvas);
            truecanvas.translate(-(radChoice * 2 + padding * 2), -rowTop);

            Paint backCirclePaint = new Paint();
            backCirclePaint.setColor(tp.style.getChoiceBackColor());
            backCirclePaint.setStyle(Paint.Style.FILL);

            // Raising top by half the first line's descent also makes the rect taller, since
            // bottom stays put. The centre therefore moves up by a quarter of the descent, and
            // this changed rect also ends up in the JSON.
            choiceRects[i].top -= choiceLayouts[i].getLineDescent(0) / 2;
            int circleCenterY = choiceRects[i].top;
            circleCenterY += choiceRects[i].height() / 2;
            // The filled disc is drawn for every row; for appearances other than lettered or
            // numbered its radius is 0.
            truecanvas.drawCircle(padding + radChoice, circleCenterY, radChoice, backCirclePaint);

            backCirclePaint.setColor(tp.style.getChoiceFontColor());

            backCirclePaint.setStyle(Paint.Style.STROKE);
            backCirclePaint.setStrokeWidth(1); //outer border

            // Only lettered and numbered cards get the 1 px outline around the marker.
            if (addNumber) {
                truecanvas.drawCircle(padding + radChoice, choiceRects[i].top + choiceRects[i].height() / 2, radChoice, backCirclePaint);
            }

            TextPaint circleTextPaint = new TextPaint();
            String choiceNumber = "";
            circleTextPaint.setColor(tp.style.getChoiceFontColor());
            circleTextPaint.setTypeface(mtypeface);
            // The marker label uses the question font size, not the choice font size.
            circleTextPaint.setTextSize(fontSize);
            circleTextPaint.setTextAlign(Paint.Align.CENTER);
            circleTextPaint.setAntiAlias(true);

            Rect boundsGet = new Rect();

            if (tp.appearance.equals("question-card-lettered")) {
                // 65 + i yields A for the first choice, B for the second and so on; numbered cards
                // use 1, 2 and so on. Other appearances keep the empty string, so no label is
                // drawn.
                choiceNumber = Character.toString((char) (65 + i));
            } else if (tp.appearance.equals("question-card-numbered")) {
                choiceNumber = "" + (i + 1);
            }
            circleTextPaint.getTextBounds(choiceNumber, 0, choiceNumber.length(), boundsGet);
            // Puts the baseline half the glyph's bounds height below the row centre, which centres
            // the label vertically in the circle: 20-high bounds at a centre of 127 give a
            // baseline of 137.
            float curveTextY = (choiceRects[i].top + choiceRects[i].height() / 2) + boundsGet.height() / 2;
            truecanvas.drawText(choiceNumber, padding + radChoice, curveTextY, circleTextPaint);

            // The highlight bitmap is as wide as the card and as tall as the row plus padding / 2
            // plus 12, drawn at 2x scale.
            Rect invert = new Rect(0, 0, 550, choiceRects[i].height() + (padding / 2 + 12));

            // Separate bitmap holding the choice's highlight border
            Bitmap invertBitmap = Bitmap.createBitmap(invert.width() * 2, invert.height() * 2, Bitmap.Config.ARGB_8888);
            Canvas invertCanvas = new Canvas(invertBitmap);
            invertCanvas.scale(2f, 2f);
            // Insetting by 3, half of the 6-wide stroke, keeps the whole border inside the
            // highlight bitmap.
            invert.inset(3, 3);
            // Grows the reported rect outward by padding / 4 + 6 on every side, which is 9 at
            // padding 15. A row starting at x 15 is therefore reported at x 6.
            choiceRects[i].inset(-(padding / 4 + 6), -(padding / 4 + 6));

            Paint borderPaint = new Paint();
            borderPaint.setColor(tp.style.getInverseBackColor());
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(6);
            borderPaint.setStrokeCap(Paint.Cap.ROUND);
            borderPaint.setStrokeJoin(Paint.Join.ROUND);

            invertCanvas.drawRect(invert, borderPaint);

            // The highlight PNGs are stored in row order, so index i matches choiceRects[i] in the
            // JSON.
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                invertBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                clr.choices[i] = stream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            clr.image = stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject resultJson = new JSONObject();
        JSONArray choiceRectsArr = new JSONArray();
        try {
            // The card's logical size and centre: width 550, height currentY plus padding / 2, and
            // the centre at half of each.
            resultJson.put("width", 550);
            resultJson.put("height", ((currentY + padding / 2) * 2) / 2);
            resultJson.put("centerx", 550 / 2);
            resultJson.put("centery", (((currentY + padding / 2) * 2) / 2) / 2);

            for (int i = 0; i < choiceRects.length; i++) {
                JSONObject rectJson = new JSONObject();
                // Reads the rects after both the descent shift and the outward inset.
                rectJson.put("x", choiceRects[i].left);
                rectJson.put("y", choiceRects[i].top);
                rectJson.put("centerx", choiceRects[i].centerX());
                rectJson.put("centery", choiceRects[i].centerY());
                rectJson.put("width", choiceRects[i].width());
                rectJson.put("height", choiceRects[i].height());
                choiceRectsArr.put(rectJson);
            }

            resultJson.put("choiceRects", choiceRectsArr);

            clr.json = resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clr;
    }

    /**
     * Picks a bundled font by case-insensitive name, falling back to R.font.robot for names not
     * listed. It copies the raw resource to a cache file, builds the Typeface from that file, then
     * deletes the file. It returns null if the copy throws an IOException.
     */
    private static Typeface getFontFromRes(final Context context, final String fontname) {
        int resource = R.font.robot;
        if (fontname.equalsIgnoreCase("Open Sans")) {
            resource = R.font.opensans;
        } else if (fontname.equalsIgnoreCase("Open Sans Bold")) {
            resource = R.font.opensansbold;
        } else if (fontname.equalsIgnoreCase("Slabo 27px")) {
            resource = R.font.slabo;
        } else if (fontname.equalsIgnoreCase("Roboto Mono")) {
            resource = R.font.robotomono;
        } else if (fontname.equalsIgnoreCase("Arial")) {
            resource = R.font.arial;
        } else if (fontname.equalsIgnoreCase("Bookman")) {
            resource = R.font.bookos;
        } else if (fontname.equalsIgnoreCase("Garamond")) {
            resource = R.font.gara;
        } else if (fontname.equalsIgnoreCase("Verdana")) {
            resource = R.font.verdana;
        } else if (fontname.equalsIgnoreCase("Georgia")) {
            resource = R.font.georgia;
        }
        Typeface tf = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resource);
        } catch (Resources.NotFoundException e) {
            Log.e("getFontFromRes", "Could not find font in resources!");
        }

        // The current time in milliseconds gives a different file name for calls made in different
        // milliseconds.
        String outPath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";

        try {
            // The buffer is sized from available(), and the loop copies until read returns 0 or
            // -1, so a larger font is copied in several chunks.
            byte[] buffer = new byte[is.available()];
            BufferedOutputStream boutput = new BufferedOutputStream(new FileOutputStream(outPath));

            int l = 0;
            while ((l = is.read(buffer)) > 0) {
                boutput.write(buffer, 0, l);
            }

            boutput.close();
            is.close();

            tf = Typeface.createFromFile(outPath);

            // clean up
            new File(outPath).delete();

        } catch (IOException e) {
            Log.e("getFontFromRes", "Error reading in font!");
            // Callers pass this result straight to setTypeface without checking it.
            return null;
        }

        Log.d("getFontFromRes", "Successfully loaded font.");

        return tf;
    }

    /**
     * canvasWidth is the pixel width of a 2x bitmap, so canvasWidth / 4 is the logical centre and
     * canvasWidth / 2 - padding is the logical right edge minus padding. For 460 and padding 15
     * that gives 15 for left, 115 for centre and 215 for right alignment.
     */
    public static float getCanvasTransformX(StaticLayout textLayout, int canvasWidth, int padding) {
        float textX = (float) (padding);

        TextPaint textPaint = textLayout.getPaint();
        if (textPaint.getTextAlign() == Paint.Align.CENTER) {
            textX = (canvasWidth / 4);
        } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
            textX = ((canvasWidth / 2) - padding);
        }
        return textX;
    }

    /**
     * The layout draws its first baseline getLineBaseline(0) below its origin, so this offset
     * lands the baseline at 3 × padding. With padding 15 and a baseline of 30 the offset is 15 and
     * the baseline falls at 45.
     */
    public static float getCanvasTransformY(StaticLayout textLayout, int padding) {
        return (padding * 3) - ((float) textLayout.getLineBaseline(0));
    }
}
