/*
 * Checks that OEMConfig reports the config service's controller_property JSON only after its
 * service connection has been delivered on the main looper. The result stays empty when the
 * service cannot be bound, and the connection is unbound after use.
 */
package com.htc.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OEMConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.install();
    }

    private static String read() {
        OEMConfig config = OEMConfig.getInstance();
        config.setContext(RuntimeEnvironment.getApplication());
        config.connectOEM();
        // The value is captured before the looper idles; its being empty shows that connectOEM
        // returns before the connection callback runs.
        String before = config.getJsonRawData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", before);
        return config.getJsonRawData();
    }

    @Test
    public void givesTheServicesControllerPropertyOnceConnected() {
        String json = "{\"beam\":{\"length\":3.5},\"pointer\":\"\",\"arm\":\"\"}";
        StandIns.configService.values.put("controller_property", json);
        assertEquals(json, read());
        // The agent's own connection must be released once the value has been read.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(OEMConfig.getInstance().serviceConn));
    }

    @Test
    public void givesNothingWithoutTheService() {
        // Binding fails, so no callback ever fills the data and it stays empty.
        shadowOf(app).declareComponentUnbindable(StandIns.CONFIG_SERVICE);
        assertEquals("", read());
    }
}
