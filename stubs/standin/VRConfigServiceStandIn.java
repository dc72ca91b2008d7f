package standin;

import android.graphics.Bitmap;

import vive.wave.vr.oem.lib.IVRConfigService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's OEM config service, vive.wave.vr.oem/.data.config.VRConfigService
 * (also reached by the action com.htc.vr.intent.action.OEMVRConfigService): the JSON text it
 * holds per key, and the virtual wall it was given.
 */
public class VRConfigServiceStandIn extends IVRConfigService.Stub {
    /** JSON text per key; a key not set answers null. */
    public final Map<String, String> values = new HashMap<>();
    public Bitmap wallTileImage;
    public Bitmap wallCameraImage;
    public float wallScaledTile;
    public float wallScaledCamera;
    public float wallExtendHeight;

    @Override
    public String getConfigValue(String key) {
        return values.get(key);
    }

    @Override
    public Bitmap getVirtualWallTileImage() {
        return wallTileImage;
    }

    @Override
    public Bitmap getVirtualWallCameraImage() {
        return wallCameraImage;
    }

    @Override
    public float getVirtualWallScaledTile() {
        return wallScaledTile;
    }

    @Override
    public float getVirtualWallScaledCamera() {
        return wallScaledCamera;
    }

    @Override
    public float getVirtualWallExtendHeight() {
        return wallExtendHeight;
    }
}
