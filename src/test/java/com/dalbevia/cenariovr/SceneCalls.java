package com.dalbevia.cenariovr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.htc.vr.permission.client.PermissionManager;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.StandIns;

/**
 * The scenes' calls, each made as the engine makes it, from MainActivity on the stand-ins, printing
 * what comes back. Run with `mvn -q test -Dtest=SceneCalls -D<call>=...`; a call runs when its
 * property is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneCalls {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void say(String line) {
        System.out.println("[SceneCalls] " + line);
    }

    /** -Dpermissions=a,b: asks PermissionManager for them and prints the GrantedResult. */
    @Test
    public void permissions() {
        String asked = System.getProperty("permissions");
        Assume.assumeNotNull(asked);
        StandIns.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        idle();
        PermissionManager manager = PermissionManager.getInstance();
        manager.setActivity(activity);
        manager.setPackageName(activity.getPackageName());
        idle();
        say("permissions: dialog in the VR scene " + manager.showDialogOnVRScene()
                + ", service found " + manager.isInitialized());
        idle();
        manager.requestPermissions(asked.split(","), result -> {
            for (int i = 0; i < result.result.length; i++) {
                say("GrantedResult: " + result.requestPermissions[i] + " = " + result.result[i]);
            }
        });
        idle();
    }
}
