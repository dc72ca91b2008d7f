package com.dalbevia.cenariovr;

import android.content.Context;

import com.dalbevia.canvaslib.CanvasLib;
import com.dalbevia.canvaslib.CanvasLibResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does the engine's part for the calls the scenes make into the app's Java side, one call per run,
 * chosen by a -D property:
 * `mvn -q test -Dtest=SceneCalls -Dcard=text|timer|question -Dprops='<json>' -Dout=<file.png>`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneCalls {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void call() throws Exception {
        if (System.getProperty("card") != null) {
            card(System.getProperty("card"), need("props"), need("out"));
        } else {
            throw new IllegalArgumentException("name a call: -Dcard=text|timer|question");
        }
    }

    /** Draws a card as a scene asks for it, writes its PNGs and prints the layout JSON. */
    private void card(String card, String props, String out) throws IOException {
        CanvasLibResult result;
        if (card.equals("text")) {
            result = CanvasLib.DrawText(context, props);
        } else if (card.equals("timer")) {
            result = CanvasLib.DrawTimer(context, props);
        } else if (card.equals("question")) {
            result = CanvasLib.DrawQuestion(context, props);
        } else {
            throw new IllegalArgumentException("-Dcard is text, timer or question, not " + card);
        }
        say("json " + result.json);
        File file = new File(out).getAbsoluteFile();
        if (result.image != null) {
            write(file, result.image);
        } else {
            say("no card image (each choice is its own card)");
        }
        if (result.choices != null) {
            String base = file.getPath().replaceFirst("\\.png$", "");
            for (int i = 0; i < result.choices.length; i++) {
                write(new File(base + "-choice" + i + ".png"), result.choices[i]);
            }
        }
    }

    private static String need(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("-D" + name + " is missing");
        }
        return value;
    }

    private static void write(File file, byte[] png) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(png);
        }
        say("wrote " + file + " (" + png.length + " bytes)");
    }

    private static void say(String line) {
        System.out.println("[SceneCalls] " + line);
    }
}
