/*
 * Robolectric tests, with native graphics, of CanvasLib's DrawText, DrawTimer and DrawQuestion and
 * of questionFontMap. Each draw call gets a JSON string, written with single quotes that p turns
 * into double quotes. It returns a CanvasLibResult holding PNG bytes, a JSON string of layout
 * numbers and, for questions, one PNG per choice. The tests decode the PNGs and check sizes and
 * pixel colours; the JSON reports sizes at half the bitmap's pixels. The helpers digits and circle
 * derive expected sizes from other draws, so the font metrics never have to be hard-coded.
 */
package com.dalbevia.canvaslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasLibTest {
    /**
     * The track colour expected for a timer drawn with barColor rgb(0,0,255): blue at alpha 51,
     * which is 0.2 of 255.
     */
    private static final int TRACK = Color.argb(51, 0, 0, 255);
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawTextGivesPngAndBoxSize() throws Exception {
        CanvasLibResult result = CanvasLib.DrawText(context, "{\"txt\":\"Hello world\"}");

        // These are the first four bytes of the PNG signature.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(result.image, 4));
        JSONObject json = new JSONObject(result.json);
        Bitmap bitmap = BitmapFactory.decodeByteArray(result.image, 0, result.image.length);
        assertTrue(json.getInt("width") > 0);
        assertEquals(json.getInt("width") * 2, bitmap.getWidth());
        assertEquals(json.getInt("height") * 2, bitmap.getHeight());
    }

    @Test
    public void drawTextWithForcedWidthKeepsTheWidthAndWraps() throws Exception {
        CanvasLibResult one = text("Hi", "'fontSize':'24pt'", 300);
        // With forceW 300 at 24pt, padding is 15 on each side, so the width is 300 + 30 = 330 and
        // the bitmap is 660 pixels wide.
        assertEquals(330, json(one).getInt("width"));
        assertEquals(660, png(one.image).getWidth());
        CanvasLibResult wrapped = text("a long text that wraps", "'fontSize':'24pt'", 100);
        assertTrue(json(wrapped).getInt("width") >= 130);
        // The wrapped card keeps at least the forced 100 plus 30 padding and grows taller than a
        // single line.
        assertTrue(json(wrapped).getInt("height") > json(one).getInt("height") + 20); // two lines or more
    }

    @Test
    public void drawTimerNumberOnlyFitsTheLongestTime() throws Exception {
        // maxtimestr "300" lays out wider than "30" for the same time 12, so the width follows the
        // longest time string, not the shown one.
        Bitmap longer = png(timer("numbercircle", "'time':'12','maxtimestr':'300'").image);
        CanvasLibResult result = timer("numbercircle", "'time':'12','maxtimestr':'30'");
        Bitmap bitmap = png(result.image);
        assertTrue(longer.getWidth() > bitmap.getWidth());
        assertEquals(bitmap.getWidth() / 2, json(result).getInt("width"));
        assertEquals(bitmap.getHeight() / 2, json(result).getInt("height"));
        // A number-only timer draws black digits and no blue bar.
        assertTrue(inkIn(bitmap, bitmap.getHeight() * 2 / 3, Color.BLACK));
        assertFalse(inkIn(bitmap, bitmap.getHeight() * 2 / 3, Color.BLUE));
    }

    @Test
    public void drawTimerCircularIsAPieSizedByThirty() throws Exception {
        CanvasLibResult result = timer("circular", "'time':'12','maxtimestr':'300'");
        Bitmap bitmap = png(result.image);
        // A circular timer's bitmap is a 4·side square and the JSON width is 2·side, where side is
        // the digit diagonal plus 15.
        int side = circle();
        assertEquals(4 * side, bitmap.getWidth());
        assertEquals(4 * side, bitmap.getHeight());
        assertEquals(2 * side, json(result).getInt("width"));
        // With percent 0.25, the upper-right quarter of the pie centred at (2·side, 2·side) is
        // filled and the lower-left lies on the track.
        assertEquals(Color.BLUE, bitmap.getPixel(side * 3, side));
        assertEquals(TRACK, bitmap.getPixel(side, side * 3));
        // The pie style draws no number, so the row just below the centre has no black.
        assertFalse(inkIn(bitmap, side * 2 + 10, Color.BLACK));
    }

    @Test
    public void drawTimerNumberCircularIsARingWithTheNumber() throws Exception {
        CanvasLibResult result = timer("numbercircular", "'time':'12','maxtimestr':'30'");
        Bitmap bitmap = png(result.image);
        // The ring style's side is 15 larger than the pie's.
        int side = circle() + 15;
        assertEquals(4 * side, bitmap.getWidth());
        assertEquals(2 * side, json(result).getInt("height"));
        // A point near the top, just right of centre, lies on the filled arc; a point at the left
        // edge lies on the track; the number is drawn near the centre row.
        assertEquals(Color.BLUE, bitmap.getPixel(side * 2 + 20, 30));
        assertEquals(TRACK, bitmap.getPixel(30, side * 2));
        assertTrue(inkIn(bitmap, side * 2 + 40, Color.BLACK));
    }

    @Test
    public void drawTimerBarIsDrawnAtOneX() throws Exception {
        int[] digits = digits();
        Bitmap fallback = png(timer("bar", "").image);
        // With no barWidth or barHeight, the bar falls back to 20 digit widths by 140 pixels.
        assertEquals(20 * digits[0], fallback.getWidth());
        assertEquals(140, fallback.getHeight());
        // Scaling by 0.001363635 yields a bitmap of exactly 300 by 50 pixels, while the JSON still
        // reports half.
        CanvasLibResult result = timer("bar", "'barWidth':" + 300 * 0.001363635 + ",'barHeight':" + 50 * 0.001363635);
        Bitmap bitmap = png(result.image);
        assertEquals(300, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals(150, json(result).getInt("width"));
        assertEquals(25, json(result).getInt("height"));
        assertEquals(Color.BLUE, bitmap.getPixel(40, 25));
        // At percent 0.25, x 40 lies within the filled first 75 pixels and x 200 lies on the
        // track.
        assertEquals(TRACK, bitmap.getPixel(200, 25));
    }

    @Test
    public void drawTimerNumberBarPutsTheNumberOverAStrip() throws Exception {
        int[] digits = digits();
        Bitmap bitmap = png(timer("numberbar", "'time':'12','maxtimestr':'30'").image);
        // Number bar: width is 4 circle sides and height is 4 times the digit height plus 15; the
        // strip is sampled 30 pixels above the bottom, with x at 10% filled and at 80% track.
        assertEquals(4 * circle(), bitmap.getWidth());
        assertEquals(4 * (digits[1] + 15), bitmap.getHeight());
        int strip = bitmap.getHeight() - 30;
        assertEquals(Color.BLUE, bitmap.getPixel(bitmap.getWidth() / 10, strip));
        assertEquals(TRACK, bitmap.getPixel(bitmap.getWidth() * 8 / 10, strip));
        assertTrue(inkIn(bitmap, bitmap.getHeight() / 2, Color.BLACK));
    }

    @Test
    public void drawQuestionPlainHasRowsWithoutCircles() throws Exception {
        CanvasLibResult result = question("question-card", "");
        JSONObject json = json(result);
        Bitmap bitmap = png(result.image);
        assertEquals(550, json.getInt("width"));
        assertEquals(1100, bitmap.getWidth());
        assertEquals(json.getInt("height") * 2, bitmap.getHeight());
        // The centre is reported in JSON units: 550 / 2 = 275, and centery is half the height.
        assertEquals(275, json.getInt("centerx"));
        assertEquals(json.getInt("height") / 2, json.getInt("centery"));
        JSONArray rects = json.getJSONArray("choiceRects");
        assertEquals(2, rects.length());
        assertEquals(2, result.choices.length);
        for (int i = 0; i < 2; i++) {
            JSONObject rect = rects.getJSONObject(i);
            // The rect x is padding − padding/4 − 6; at the default 15 that is 15 − 3 − 6 = 6, and
            // the width is 550 − 2·6.
            assertEquals(15 - 9, rect.getInt("x"));
            assertEquals(550 - 2 * 6, rect.getInt("width"));
            Bitmap highlight = png(result.choices[i]);
            assertEquals(1100, highlight.getWidth());
            // Each highlight is the full card width and one unit taller than its rect, with a
            // black border at x 4 against the light default card.
            assertEquals((rect.getInt("height") + 1) * 2, highlight.getHeight());
            assertEquals(Color.BLACK, highlight.getPixel(4, highlight.getHeight() / 2));
        }
        // The plain card shows the card fill where a lettered card would have its circle, so no
        // circle is drawn.
        assertEquals(Color.argb(179, 255, 255, 255), circleTop(bitmap, json, 0, 27, 15));
    }

    @Test
    public void drawQuestionLetteredAndNumberedLabelTheCircles() throws Exception {
        CanvasLibResult lettered = question("question-card-lettered", "");
        CanvasLibResult numbered = question("question-card-numbered", "");
        Bitmap a = png(lettered.image);
        Bitmap one = png(numbered.image);
        assertEquals(Color.RED, circleTop(a, json(lettered), 1, 27, 15));
        assertEquals(Color.RED, circleTop(one, json(numbered), 1, 27, 15));
        int y = json(lettered).getJSONArray("choiceRects").getJSONObject(0).getInt("centery") * 2;
        // The label sits at the circle centre: x = 2·(padding 15 + radius 27) = 84 pixels.
        int x = 2 * (15 + 27);
        assertFalse(Arrays.equals(label(a, x, y), label(one, x, y)));
        // The white label ink lies in a 40-pixel-wide column around the circle centre.
        assertTrue(inkIn(Bitmap.createBitmap(a, x - 20, 0, 40, a.getHeight()), y, Color.WHITE));
    }

    @Test
    public void drawQuestionChoiceCardsStacksOneCardPerChoice() throws Exception {
        CanvasLibResult result = CanvasLib.DrawQuestion(context,
                p("{'txt':'Which way?','choices':['North','South west'],'appearance':'choice-cards'}"));
        // Choice cards produce no main image, only one card per choice.
        assertNull(result.image);
        JSONObject json = json(result);
        JSONArray rects = json.getJSONArray("choiceRects");
        int single = json(text("North", "'fontSize':'24pt'", -1)).getInt("height");
        int width = json.getInt("width");
        for (int i = 0; i < 2; i++) {
            Bitmap card = png(result.choices[i]);
            assertEquals(2 * width, card.getWidth());
            assertEquals(single * 2, card.getHeight());
            assertEquals(0, Color.alpha(card.getPixel(2, 2)));
            assertTrue(Color.alpha(card.getPixel(6, 6)) > 0);
        }
        assertEquals(single + 15, rects.getJSONObject(1).getInt("y"));
        // Cards stack with a 15-unit gap, so the second starts at single + 15 and the total height
        // is 2·single + 15.
        assertEquals(2 * single + 15, json.getInt("height"));
        assertEquals(width / 2, rects.getJSONObject(1).getInt("centerx"));
        assertEquals(single + 15 + single / 2, rects.getJSONObject(1).getInt("centery"));
    }

    @Test
    public void missingChoicesStopsAQuestion() {
        // Without a choices array, both question appearances throw NullPointerException instead of
        // drawing.
        assertThrows(NullPointerException.class,
                () -> CanvasLib.DrawQuestion(context, p("{'txt':'Q','appearance':'question-card'}")));
        assertThrows(NullPointerException.class,
                () -> CanvasLib.DrawQuestion(context, p("{'txt':'Q','appearance':'choice-cards'}")));
    }

    @Test
    public void styleDefaults() throws Exception {
        Bitmap card = png(text("", "", -1).image);
        // An empty card is 80 pixels wide: a JSON width of 40, which is twice the default padding
        // of 20, the value the 36pt row below uses.
        assertEquals(80, card.getWidth());
        // The default fill is white at alpha 179, and the default rounded corner leaves (6, 6)
        // transparent.
        assertEquals(Color.argb(179, 255, 255, 255), card.getPixel(40, 2));
        assertEquals(0, Color.alpha(card.getPixel(6, 6)));
        Bitmap pie = png(CanvasLib.DrawTimer(context, p("{'percent':0.25,'style':{'timerStyle':'circular'}}")).image);
        int side = pie.getWidth() / 4;
        // The timer defaults to a white fill with a white track at alpha 51.
        assertEquals(Color.WHITE, pie.getPixel(side * 3, side));
        assertEquals(Color.argb(51, 255, 255, 255), pie.getPixel(side, side * 3));
        // an opacity or cornerrad that is no number takes its default too
        assertEquals(Color.argb(179, 0, 0, 255), back("'backColor':'rgb(0,0,255)','opacity':'half','cornerrad':'big'"));
        CanvasLibResult question = question("question-card-lettered", "");
        assertEquals(Color.RED, circleTop(png(question.image), json(question), 0, 27, 15));
    }

    @Test
    public void coloursFromHexRgbAndRgba() throws Exception {
        // A hex colour is drawn opaque, while rgb takes the default alpha 179; opacity 0.5 gives
        // 128 and rgba 0.25 gives 64, each rounded from ·255.
        assertEquals(0xff336699, back("'backColor':'#336699'"));
        assertEquals(Color.argb(179, 0, 0, 255), back("'backColor':'rgb(0,0,255)'"));
        assertEquals(Color.argb(128, 0, 0, 255), back("'backColor':'rgb(0, 0, 255)','opacity':0.5"));
        assertEquals(Color.argb(64, 0, 0, 255), back("'backColor':'rgba(0,0,255,0.25)'"));
        // rgba with only three parts, and a colour name, both fall back to white.
        assertEquals(Color.WHITE, back("'backColor':'rgba(0,0,255)'"));
        assertEquals(Color.WHITE, back("'backColor':'blue'"));
        // forced opacity: the choice circle ignores the alpha it is given
        CanvasLibResult question = question("question-card-numbered", "'choiceBackColor':'rgba(0,0,255,0.2)'");
        assertEquals(Color.BLUE, circleTop(png(question.image), json(question), 0, 27, 15));
        // contrast: the highlight border is black or white against an rgb card, a # card as is
        assertEquals(Color.BLACK, border("rgb(200,200,200)"));
        // Mid-grey 128 still counts as light and gets a black border; a dark rgba card gets white,
        // and a hex card's own colour becomes the border.
        assertEquals(Color.BLACK, border("rgb(128,128,128)"));
        assertEquals(Color.WHITE, border("rgba(20,20,20,0.5)"));
        assertEquals(0xff204060, border("#204060"));
    }

    @Test
    public void fontSizeRadiusAndPaddingMaps() throws Exception {
        // 18pt maps to 22pt, 24pt to 28pt and 36pt to 40pt regardless of case; an unlisted size
        // such as 30pt maps like 18pt.
        assertEquals("22pt", CanvasLib.questionFontMap("18pt"));
        assertEquals("28pt", CanvasLib.questionFontMap("24pt"));
        assertEquals("40pt", CanvasLib.questionFontMap("36PT"));
        assertEquals("22pt", CanvasLib.questionFontMap("30pt"));
        String[] sizes = {"18pt", "24pt", "36pt", "30pt"};
        // Expected radius and padding per size: 30pt takes 18pt's radius of 22 but the default
        // padding of 15.
        int[] radius = {22, 27, 34, 22};
        int[] padding = {10, 15, 20, 15};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(2 * padding[i], json(text("", "'fontSize':'" + sizes[i] + "'", -1)).getInt("width"));
            CanvasLibResult result = question("question-card-lettered", "'fontSize':'" + sizes[i] + "'");
            JSONObject rect = json(result).getJSONArray("choiceRects").getJSONObject(0);
            // For example, 18pt gives 10 − 2 − 6 = 2 and 36pt gives 20 − 5 − 6 = 9.
            assertEquals(padding[i] - padding[i] / 4 - 6, rect.getInt("x"));
            Bitmap bitmap = png(result.image);
            int min = -1, max = -1;
            for (int x = 0; x < 300; x++) {
                int pixel = bitmap.getPixel(x, rect.getInt("centery") * 2);
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80) {
                    min = min < 0 ? x : min;
                    max = x;
                }
            }
            assertEquals(sizes[i], 2 * padding[i], min, 2);
            // The red circle on the first choice's centre row starts at 2·padding and spans
            // 4·radius pixels, its diameter at 2×, within 2 and 3 pixels.
            assertEquals(sizes[i], 4 * radius[i], max - min, 3);
        }
    }

    @Test
    public void textAlignLeftRightOrCentre() throws Exception {
        // 'text-left' aligns left, 'right' aligns right and an unknown value such as 'justify'
        // centres; with forceW 400 the card is 430 wide and its bitmap 860.
        int[] left = ink(text("Hi", "'fontSize':'24pt','cardStyle':'none','align':'text-left'", 400));
        int[] right = ink(text("Hi", "'fontSize':'24pt','cardStyle':'none','align':'right'", 400));
        int[] centre = ink(text("Hi", "'fontSize':'24pt','cardStyle':'none','align':'justify'", 400));
        assertEquals(30, left[0], 8);
        assertEquals(2 * 415, right[1], 8);
        // Left ink starts near 2·15 = 30, right ink ends near 2·415 = 830 and centred ink is
        // balanced around 430, each within 8 pixels.
        assertEquals(430, (centre[0] + centre[1]) / 2, 8);
    }

    @Test
    public void cardStylesRoundedNoneOrSquare() throws Exception {
        Bitmap rounded = png(text("Hi", "'fontSize':'24pt'", -1).image);
        assertEquals(0, Color.alpha(rounded.getPixel(6, 6)));
        assertTrue(Color.alpha(rounded.getPixel(rounded.getWidth() / 2, 2)) > 0);
        // cornerrad 5 clears only the very corner, so (6, 6) is filled, unlike with the default
        // radius.
        Bitmap five = png(text("Hi", "'fontSize':'24pt','cornerrad':5", -1).image);
        assertEquals(0, Color.alpha(five.getPixel(0, 0)));
        assertTrue(Color.alpha(five.getPixel(6, 6)) > 0);
        Bitmap none = png(text("Hi", "'fontSize':'24pt','cardStyle':'none'", -1).image);
        assertEquals(0, Color.alpha(none.getPixel(none.getWidth() / 2, 2)));
        Bitmap square = png(text("Hi", "'fontSize':'24pt','cardStyle':'square'", -1).image);
        // With 'none' there is no card fill; 'square' fills right to (0, 0).
        assertTrue(Color.alpha(square.getPixel(0, 0)) > 0);
    }

    @Test
    public void fontNamesMapToTheBundledFonts() throws Exception {
        // Names match without regard to case, and an unknown name such as Comic falls back to the
        // Roboto font.
        String[] names = {"Roboto", "open sans", "Open Sans Bold", "Slabo 27px", "ROBOTO MONO", "Arial",
                "Bookman", "Garamond", "Verdana", "Georgia", "Comic"};
        int[] fonts = {R.font.robot, R.font.opensans, R.font.opensansbold, R.font.slabo, R.font.robotomono,
                R.font.arial, R.font.bookos, R.font.gara, R.font.verdana, R.font.georgia, R.font.robot};
        Paint paint = new Paint();
        paint.setTextSize(24);
        for (int i = 0; i < names.length; i++) {
            paint.setTypeface(context.getResources().getFont(fonts[i]));
            int width = json(text("Quiz 42", "'fontSize':'18pt','fontName':'" + names[i] + "'", -1)).getInt("width");
            // 18pt measures like a paint text size of 24, plus 10 padding on each side.
            assertEquals(names[i], (int) paint.measureText("Quiz 42") + 20, width);
        }
        // Slabo and Bookman have the same advances; the italic draws other pixels
        assertFalse(Arrays.equals(text("Quiz", "'fontName':'Slabo 27px'", -1).image,
                text("Quiz", "'fontName':'Bookman'", -1).image));
    }

    private static String p(String props) {
        // Any apostrophe in a text value would also become a double quote.
        return props.replace('\'', '"');
    }

    private static JSONObject json(CanvasLibResult result) throws Exception {
        return new JSONObject(result.json);
    }

    private static Bitmap png(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private CanvasLibResult text(String txt, String style, int forceW) {
        // forceW -1 is what these tests pass for no forced width.
        return CanvasLib.DrawText(context, p("{'txt':'" + txt + "','style':{" + style + "}}"), forceW);
    }

    private CanvasLibResult timer(String style, String props) {
        // Every timer uses percent 0.25 and a blue bar; the comma is left out when props is empty.
        return CanvasLib.DrawTimer(context, p("{" + props + (props.isEmpty() ? "" : ",")
                + "'percent':0.25,'style':{'timerStyle':'" + style + "','barColor':'rgb(0,0,255)'}}"));
    }

    private CanvasLibResult question(String appearance, String style) {
        return CanvasLib.DrawQuestion(context, p("{'txt':'Which way?','choices':['North','South west'],"
                + "'appearance':'" + appearance + "','style':{" + style + "}}"));
    }

    /** The digit box of "30" at the timer's 36pt, from the number-only timer. */
    private int[] digits() {
        Bitmap bitmap = png(timer("numbercircle", "'time':'30','maxtimestr':'30'").image);
        // A quarter of the number-only bitmap's width and height serves as the digit box.
        return new int[]{bitmap.getWidth() / 4, bitmap.getHeight() / 4};
    }

    /** The circle side: the digit box's diagonal plus 15. */
    private int circle() {
        int[] digits = digits();
        // For example, a 30 by 40 digit box gives hypot 50, plus 15 = 65.
        return (int) Math.round(Math.hypot(digits[0], digits[1]) + 15);
    }

    /** The pixel a few units below the top of choice i's circle. */
    private static int circleTop(Bitmap bitmap, JSONObject json, int i, int radius, int padding) throws Exception {
        int centery = json.getJSONArray("choiceRects").getJSONObject(i).getInt("centery");
        // Samples 4 units below the circle's top edge at x = padding + radius, doubled into bitmap
        // pixels.
        return bitmap.getPixel(2 * (padding + radius), 2 * (centery - radius + 4));
    }

    private static int[] label(Bitmap bitmap, int x, int y) {
        int[] pixels = new int[40 * 40];
        // A 40 by 40 block centred on (x, y), compared pixel for pixel between bitmaps.
        bitmap.getPixels(pixels, 0, 40, x - 20, y - 20, 40, 40);
        return pixels;
    }

    private static boolean inkIn(Bitmap bitmap, int y, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Matches exact colours only, so blended edge pixels do not count.
            if (bitmap.getPixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    /** The first and last columns with ink. */
    private static int[] ink(CanvasLibResult result) {
        Bitmap bitmap = png(result.image);
        int[] bounds = {-1, -1};
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Alpha above 128 counts as ink; both bounds stay -1 when there is none.
                if (Color.alpha(bitmap.getPixel(x, y)) > 128) {
                    bounds[0] = bounds[0] < 0 ? x : bounds[0];
                    bounds[1] = x;
                }
            }
        }
        return bounds;
    }

    private int back(String style) {
        // A square card keeps the pixel 2 rows down at mid-width inside the fill, clear of any
        // corner.
        Bitmap bitmap = png(text("", "'cardStyle':'square'," + style, -1).image);
        return bitmap.getPixel(bitmap.getWidth() / 2, 2);
    }

    private int border(String backColor) {
        Bitmap bitmap = png(question("question-card", "'backColor':'" + backColor + "'").choices[0]);
        // x 4 at mid-height of the first choice's highlight falls on its border.
        return bitmap.getPixel(4, bitmap.getHeight() / 2);
    }
}
