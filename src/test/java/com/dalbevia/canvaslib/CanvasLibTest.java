package com.dalbevia.canvaslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void drawTextGivesPngAndBoxSize() throws Exception {
        CanvasLibResult result = CanvasLib.DrawText(context, "{\"txt\":\"Hello world\"}");

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(result.image, 4));
        JSONObject json = new JSONObject(result.json);
        Bitmap bitmap = BitmapFactory.decodeByteArray(result.image, 0, result.image.length);
        assertTrue(json.getInt("width") > 0);
        assertEquals(json.getInt("width") * 2, bitmap.getWidth());
        assertEquals(json.getInt("height") * 2, bitmap.getHeight());
    }
}
