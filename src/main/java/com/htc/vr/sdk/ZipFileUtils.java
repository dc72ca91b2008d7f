/*
 * Loads archive or asset bytes into an in-memory map from entry name to contents. The public
 * constructor unzips a whole stream at once and also keeps the Readme.txt text in readme.
 * loacDefault instead builds one shared instance from three render-model asset files stored under
 * Overlay/ keys. Other classes in the same package read fileMap and readme directly.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileUtils {
    private static final String TAG = "ZipFileUtils";
    /**
     * The private constructor keeps this empty map; the public one replaces it with parse's
     * result.
     */
    HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
    String readme = "None";
    /**
     * loacDefault sets this on its first call and returns it on later calls, even if some assets
     * failed to load.
     */
    static ZipFileUtils defaultZip;

    private ZipFileUtils() {

    }

    /**
     * A null stream, or an archive that fails to read, leaves fileMap null for this instance.
     */
    public ZipFileUtils(InputStream is) {
        this.fileMap = parse(is);
    }

    private HashMap<String, byte[]> parse(InputStream is) {
        if (is == null)
            return null;
        HashMap<String, byte[]> data = new HashMap<String, byte[]>();

        try {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry z;
            // getSize and getCompressedSize return -1 when the entry header holds no size, so each
            // such entry lowers the logged totals by one. The int casts also truncate sizes above
            // the int range.
            int compressFileSize = 0, fileSize = 0, resultSize = 0;
            while ((z = zis.getNextEntry()) != null) {
                if (z.isDirectory())
                    continue;
                // Readme.txt is read to the end here, so readAll below finds the entry already
                // exhausted and stores an empty array under that name. readme holds the text
                // decoded in the platform charset.
                if (z.getName().equals("Readme.txt")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] tmp = new byte[1024];
                    while (true) {
                        int l = zis.read(tmp);
                        if (l <= 0)
                            break;
                        text.write(tmp, 0, l);
                        this.readme = text.toString();
                    }
                }
                String fileTitle = z.getName();
                long fs = z.getSize(), cps = z.getCompressedSize();
                byte[] content = readAll(zis);
                if (content == null) {
                    Log.d(TAG, "Load compFile [" + fileTitle + "] failure");
                    zis.closeEntry();
                    continue;
                }
                data.put(fileTitle, content);
                compressFileSize += (int) cps;
                fileSize += (int) fs;
                resultSize += content.length;
                Log.d(TAG, "file [" + fileTitle + "] => FS:" + (int) fs + " CPS:" + (int) cps
                        + " RS:" + content.length);
                zis.closeEntry();
            }
            Log.i(TAG, "Compress Data Info : FS = " +  fileSize + " CPS = " + compressFileSize + " RS = " + resultSize);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * The path is relative to the assets folder. try-with-resources closes the stream, and a
     * missing asset or read error returns null.
     */
    static byte[] read(Context c, String path) {
        Log.i(TAG, "open " + path);
        AssetManager am = c.getAssets();
        try (InputStream is = am.open(path)) {
            return readAll(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /** Reads the stream to its end. */
    private static byte[] readAll(InputStream is) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. On a ZipInputStream that is the end of
        // the current entry, not of the archive.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer, 0, buffer.length)) != -1)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    /**
     * Stores each file under an Overlay/ key, for example Overlay/vr_controller_tank_0_8.obj.
     * Missing assets are skipped, so the map can hold fewer than three entries.
     */
    static ZipFileUtils loacDefault(Context c) {
        if (defaultZip != null)
            return defaultZip;
        defaultZip = new ZipFileUtils();
        String renderModelName = "vr_controller_tank_0_8";
        String modelFolder = "rendermodels/";
        byte[] defaultData = read(c, modelFolder + renderModelName + "/" + renderModelName + ".mtl");
        if (defaultData != null)
            defaultZip.fileMap.put("Overlay/" + renderModelName + ".mtl", defaultData);
        defaultData = read(c, modelFolder + renderModelName + "/" + renderModelName + ".obj");
        if (defaultData != null)
            defaultZip.fileMap.put("Overlay/" + renderModelName + ".obj", defaultData);
        defaultData = read(c, modelFolder + renderModelName + "/" + renderModelName + ".png");
        if (defaultData != null)
            defaultZip.fileMap.put("Overlay/" + renderModelName + ".png", defaultData);
        defaultZip.readme = "I am client testing render model file for Default";
        return defaultZip;
    }
}
