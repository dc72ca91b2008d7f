package com.dalbevia.cenariovr;

import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.htc.vr.unity.ContentProvider;
import com.htc.vr.unity.OEMContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/**
 * The scenes' calls, with this class doing the engine's part, on the stand-ins. Run with
 * `mvn -q test -Dtest=SceneCalls` and the properties of the call.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneCalls {
    /**
     * A settings row: {@code -Dsetting=wall|passenger|interaction|gaze|role [-Dvalue=<v>]}
     * writes the value when one is given, then reads the setting back.
     */
    @Test
    public void setting() {
        String setting = System.getProperty("setting");
        assumeTrue(setting != null);
        String value = System.getProperty("value");
        StandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        ContentProvider vrData = ContentProvider.getInstance();
        vrData.setContext(app);
        OEMContentProvider oemData = OEMContentProvider.getInstance();
        oemData.setContext(app);

        String read;
        switch (setting) {
            case "wall":
                if (value != null) vrData.writeVirtualWallValue(Integer.parseInt(value));
                read = vrData.readVirtualWallValue();
                break;
            case "passenger":
                if (value != null) vrData.writePassengerModeValue(Integer.parseInt(value));
                read = vrData.readPassengerModeValue();
                break;
            case "interaction":
                if (value != null) oemData.writeInteractionModeValue(value);
                read = oemData.readInteractionModeValue();
                break;
            case "gaze":
                if (value != null) oemData.writeGazeTriggerModeValue(value);
                read = oemData.readGazeTriggerModeValue();
                break;
            case "role":
                if (value != null) vrData.writeControllerRoleValue(value);
                // No read call for the role: the engine reads the row itself.
                try (Cursor row = app.getContentResolver().query(Uri.parse("content://vr_data2/Role"),
                        new String[] {"value"}, "name = ?", new String[] {"role_default"}, null)) {
                    read = row.moveToNext() ? row.getString(0) : null;
                }
                break;
            default:
                throw new IllegalArgumentException("setting " + setting
                        + ": use wall, passenger, interaction, gaze or role");
        }
        say("setting " + setting + (value != null ? ": wrote " + value + "," : ":") + " read " + read);
    }

    private static void say(String line) {
        System.out.println("[SceneCalls] " + line);
    }
}
