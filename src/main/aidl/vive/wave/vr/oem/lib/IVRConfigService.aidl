package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;

/** The device's configuration: JSON text per key, and the virtual wall. */
interface IVRConfigService {
    String getConfigValue(String key);
    Bitmap getVirtualWallTileImage();
    Bitmap getVirtualWallCameraImage();
    float getVirtualWallScaledTile();
    float getVirtualWallScaledCamera();
    float getVirtualWallExtendHeight();
}
