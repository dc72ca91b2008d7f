/*
 * Loads VR display and controller settings from two sources, the activity decorator's config data
 * and a bound OEM config service, parses their JSON or text values and passes each result to
 * native code through VRPlatform. onCreate binds the service and starts a background handler
 * thread; the connect callback then sends the watchdog settings and posts the virtual-wall task.
 * onVrEnvironmentVerifyCompleted applies overlay and controller settings, trying the decorator
 * first and the service as fallback, and then performance settings. triggerClientReady applies
 * stencil mesh and neck model values and asks the handler thread to apply the virtual wall. The
 * state shared across these paths is the service binder, its connected flag and the pending
 * virtual-wall flag.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * Lifecycle and input callbacks come from VRBaseServiceConnector; most input callbacks here are
 * empty, and the work happens in the lifecycle, verification and client-ready callbacks.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector {

    private final static String TAG = VRConfigServiceConnector.class.getSimpleName();

    /**
     * Source of getConfigData values. The server overlay path returns early when it is null; in
     * the virtual-wall task a null decorator raises an exception that is caught and leads to the
     * service fallback.
     */
    protected VRActivityDecorator	mDecorator = null;
    /**
     * Set in onCreate and used both to bind serviceConn and later to unbind it; onDestroy skips
     * unbinding while it is still null.
     */
    protected Activity		mOwner;
    /**
     * True only between a successful onServiceConnected and onServiceDisconnected; every service
     * read checks it together with mService.
     */
    private boolean			mServiceConnected = false;
    /**
     * Raw binder; each use wraps it with IVRConfigService.Stub.asInterface again rather than
     * keeping a proxy in a field.
     */
    private IBinder			mService = null;
    /**
     * Filled only by the decorator overload of setOverlayAttribute and returned by
     * getOverlayAttribute; it stays null until that path gets as far as parsing overlay_property.
     */
    private OverlayAttribute	mOverlayAttribute = null;
    /**
     * Created in onCreate on its own HandlerThread, so the virtual-wall task runs off the caller's
     * thread; a post before onCreate would find it null.
     */
    Handler                 mHandler = null;
    /**
     * Set by triggerClientReady and cleared by the virtual-wall task only after a chaperone call
     * succeeds, so a post from onServiceConnected does work only while an earlier request is still
     * unmet.
     */
    private boolean             virtualWallNeedUpdate = false;

    /**
     * Overlay switches and block-background colour taken from overlay_property; enable values come
     * from getJsonInt and each colour channel is its hex pair divided by 255, so it lies between 0
     * and 1.
     */
    public class OverlayAttribute {
        public int			mEnableGaze;
        public int			mEnableLoading;
        public int			mEnableBlockBG;
        public float		mBlockBGColorR;
        public float		mBlockBGColorG;
        public float		mBlockBGColorB;
    }

    /**
     * Beam widths, length and start and end RGBA channels, each colour channel scaled to 0..1;
     * colour fields stay 0 when the JSON colour string is empty or not in '#' hex form.
     */
    public class ControllerBeamAttribute {
        public float	mStartWidth;
        public float	mEndWidth;
        public float	mLength;
        public float	mStartColorR;
        public float	mStartColorG;
        public float	mStartColorB;
        public float	mStartColorA;
        public float	mEndColorR;
        public float	mEndColorG;
        public float	mEndColorB;
        public float	mEndColorA;
    }

    /**
     * Pointer size, distance and RGBA colour scaled to 0..1; the colour stays 0 when the string is
     * empty or not in '#' hex form.
     */
    public class ControllerPointAttribute {
        public float	mPointDiameter;
        public float	mPointDistance;
        public float	mPointColorR;
        public float	mPointColorG;
        public float	mPointColorB;
        public float	mPointColorA;
    }

    /**
     * Offsets come in threes, read from JSON arrays at indexes 0, 1 and 2, plus four scalar
     * values, all taken from the arm node of controller_property.
     */
    public class ControllerArmModelAttribute {
        public float	mHeadToElbowOffsetX;
        public float	mHeadToElbowOffsetY;
        public float	mHeadToElbowOffsetZ;
        public float	mElbowToWristOffsetX;
        public float	mElbowToWristOffsetY;
        public float	mElbowToWristOffsetZ;
        public float	mWristToControllerOffsetX;
        public float	mWristToControllerOffsetY;
        public float	mWristToControllerOffsetZ;
        public float	mElbowPitchAngleOffsetX;
        public float	mElbowPitchAngleOffsetY;
        public float	mElbowPitchAngleOffsetZ;
        public float	mElbowPitchAngleMin;
        public float	mElbowPitchAngleMax;
        public float	mElbowYAxisRaiseHeight;
        public float	mElbowZAxisRaiseDepth;
    }

    /**
     * Defaults kept when stencilmesh_property does not override them: not realtime, center (0, 0)
     * and radius (1, 1).
     */
    public class StencilMeshConfigAttribute {
        public boolean realtime;
        public float[] center;
        public float[] radius;
        public StencilMeshConfigAttribute() {
            realtime = false;
            center = new float[]{0.0f, 0.0f};
            radius = new float[]{1.0f, 1.0f};
        }
    }

    /**
     * Six timeout and warning values in milliseconds read from watchdog_config; all six keys must
     * be present or no config is sent.
     */
    public class WatchDogConfig {
        public int mDefaultTimeoutMs;
        public int mDefaultWarningMs;
        public int mSubmitTimeoutMs;
        public int mSubmitWarningMs;
        public int mUnityTimeoutMs;
        public int mUnityWarningMs;
    }

    /**
     * Policy 1 and the two mask strings stay as set here unless performance_property supplies a
     * policy other than -1 or a non-empty mask.
     */
    public class PerformanceConfigAttribute {
        public int policy;
        public String render_cpu_affinity_mask;
        public String warp_cpu_affinity_mask;
        PerformanceConfigAttribute () {
            policy = 1;
            render_cpu_affinity_mask = "f0";
            warp_cpu_affinity_mask   = "c0";
        }
    }

    /**
     * Callbacks for the bind request made in onCreate.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");

            // A null binder leaves the connected flag false, so every later service read is
            // skipped.
            if (service == null ) {
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
                return;
            }

            mService = service;
            mServiceConnected = true;

            try {
                IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                // The check compares the hard-coded string "2.1.8" with 2,0,27; because 1 is
                // greater than 0 it returns false, and the overlay is then read in
                // onVrEnvironmentVerifyCompleted instead.
                if(isCurrentVersionLE(2,0,27)) {
                    setOverlayAttributeFromOem();
                }
                // Watchdog values are read from the service only here, at connect time, before the
                // virtual-wall task is posted.
                setWatchDogConfig(configService);
                // Posting hands the virtual-wall work to mHandler's thread; it only acts if
                // triggerClientReady has already requested an update that is still pending, and it
                // can then use the service fallback.
                mHandler.post(mUpdateVirtualWall);
            }  catch(Exception e) {
                Log.e(TAG, "Exception:\n" +e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            // Clearing both fields makes later reads skip the service; the binding itself stays
            // until onDestroy unbinds it.
            mService = null;
            mServiceConnected = false;
        }
    };

    /**
     * Keeps the decorator for later config reads; nothing is bound until onCreate.
     */
    public VRConfigServiceConnector(VRActivityDecorator runner) {
        mDecorator = runner;
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");
        mOwner = owner;
        // Binding only when not connected avoids a second bind for a repeated onCreate while the
        // service is still up.
        if (!mServiceConnected) {
            Intent intent = new Intent().setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
            // The service receives the same version string that isCurrentVersionLE parses, as the
            // VERSION extra.
            intent.putExtra("VERSION", "2.1.8");
            mOwner.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }
        // The thread must be started before getLooper can return the looper that mHandler posts
        // to.
        HandlerThread handlerThread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName()+" Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume");
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause");
    }

    @Override
    public void onDestroy() {
        // Unbinds whatever onCreate bound, whether connected, disconnected or not yet connected.
        if (mOwner != null) {
            mOwner.unbindService(serviceConn);
            Log.d(TAG, "unBind service.");
        }

        if (mHandler != null) {
            // quitSafely lets messages that are already due, such as a posted virtual-wall task,
            // finish before the thread ends.
            mHandler.getLooper().quitSafely();
        }

        Log.d(TAG, "onDestroy");
    }

    /**
     * Returns true only when both the controller settings and overlay_property came from the
     * decorator; on false onVrEnvironmentVerifyCompleted reads both from the OEM service instead.
     * A null decorator or any exception also yields false.
     */
    private boolean setOverlayAttributeFromServer() {
        boolean overlayAttributeApplied = false;
        try {
            if (mDecorator == null) {
                return overlayAttributeApplied;
            }
            // The loading frames are fetched once; a non-empty list skips this on later calls.
            if (mLoadingAnimation.size() == 0) {
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                boolean loadingAnimationSetup = loadLoadingAnimationFromServer();
                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = "+mLoadingAnimation.size());
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server " + ((loadingAnimationSetup)? "done" : "not done"));
            }
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
            boolean controllerAttributeSetup = setOverlayControllerAttribute(mDecorator);
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute " + ((controllerAttributeSetup)? "done" : "not done"));
            // Overlay attributes are read only after the controller settings succeed, so a
            // controller failure sends the whole set to the service fallback.
            if (controllerAttributeSetup) {
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
                overlayAttributeApplied = setOverlayAttribute(mDecorator);
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute " + ((overlayAttributeApplied)? "done" : "not done"));
            }
        }  catch(Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }
        return overlayAttributeApplied;
    }

    /**
     * Parses the "Loading" value as a JSON object holding a "Loading" array of Base64 image
     * strings and appends one bitmap per entry. Returns true when the list ends non-empty; a JSON
     * error part way returns false but keeps the frames already appended.
     */
    private boolean loadLoadingAnimationFromServer() {
        final String KEY_LOADING = "Loading";
        String loadingAnimation = mDecorator.getConfigData(KEY_LOADING);
        if (loadingAnimation == null || loadingAnimation.isEmpty()) {
            return false;
        }

        try {
            JSONObject loadingObject = new JSONObject(loadingAnimation);
            // getJSONArray throws when "Loading" is missing or not an array, which returns false
            // with no frames added.
            JSONArray jsonArray = loadingObject.getJSONArray(KEY_LOADING);
            Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = "+jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                // A string that fails to decode appends null rather than raising an error, so the
                // list size counts failed frames too.
                Bitmap bitmapImage = StringToBitMap(jsonArray.getString(i));
                mLoadingAnimation.add(bitmapImage);
            }
        } catch (JSONException e) {
            Log.d(TAG, "setOverlayAttributeFromServer() e = "+ e);
            return false;
        }
        return (mLoadingAnimation.size() > 0);
    }

    /**
     * Reads controller and overlay settings from the service; returns true whenever the service is
     * connected, even if the inner readers logged errors, since each of them catches its own
     * exceptions.
     */
    private boolean setOverlayAttributeFromOem() {
        boolean overlayAttributeSet = false;
        try {
            // Without a connected binder nothing is read and the method returns false.
            if (mServiceConnected && mService != null) {
                IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                setOverlayControllerAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                setOverlayAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                overlayAttributeSet = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromOem() Exception: " + e);
        }
        return overlayAttributeSet;
    }

    @Override
    public void onButtonEvent(int actionEvent, int buttonId) {
    }

    @Override
    public void onButtonEvent(int actionEvent, int buttonId, int controller) {
    }

    @Override
    public void onRayEvent(int sensorId, float x, float y, int timestamp) {
    }

    @Override
    public void onOverlayShow(int id) {
    }

    @Override
    public void onOverlayDismiss(int id) {
    }

    /**
     * The passed flag is not consulted; decorator settings are tried first and the service fills
     * in when they fail.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean passed) {
        if (!setOverlayAttributeFromServer()) {
            Log.d(TAG, "onVrEnvironmentVerifyCompleted() get attribute from server failed!");
            setOverlayAttributeFromOem();
        }
        // Performance settings are applied on every verification, whichever overlay source
        // succeeded.
        setPerformanceAttribute();
    }

    @Override
    public void onInteractionModeChange(int modeFromApplication) {
    }

    @Override
    public void onGazeTriggerChange(int gazeTriggerType) {

    }

    /**
     * Parses the hard-coded version string into three numbers and returns true only when each one
     * is less than or equal to its own target, compared separately. For example 2.1.8 against
     * 2,1,8 returns true, while against 2,0,27 it returns false on the middle part because 1 > 0.
     */
    private boolean isCurrentVersionLE(int major, int med, int minor) {
        // Compile the ReGex
        Pattern p = Pattern.compile("(\\d+).(\\d+).(\\d+)");
        // If a match is found...
        Matcher m = p.matcher("2.1.8");
        if (m.find()) {
            try {
                MatchResult matchResult = m.toMatchResult();
                int currentMajor = Integer.parseInt(matchResult.group(1));
                int currentMed   = Integer.parseInt(matchResult.group(2));
                int currentMinor = Integer.parseInt(matchResult.group(3));
                Log.d(TAG, "isCurrentVersionLE() BuildConfig.VERSION_NAME = " + "2.1.8" +
                        " currentMajor = " + currentMajor +
                        " currentMed = " + currentMed +
                        " currentMinor = " + currentMinor+
                        " targetMajor = " + major +
                        " targetMed = " + med +
                        " targetMinor = " + minor);
                // All three comparisons must hold; the first one that fails falls through to
                // return false.
                if (currentMajor <= major &&
                    currentMed <= med &&
                    currentMinor <= minor) {
                    return true;
                }
            } catch(Exception e) {
                Log.i(TAG, "isCurrentVersionLE e = " + e);
            }
        }
        return false;
    }

    @Override
    public void onDefaultTriggerIdChanged(int id) {
    }

    /**
     * Stencil mesh values come from the service and neck offsets from the decorator; the virtual
     * wall is then requested on the handler thread.
     */
    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        // The stencil mesh reads the service, so a service that has not yet connected leaves it
        // unset for this call.
        setStencilMeshAttribute();
        setNeckModelOffset();
        // The flag must be set before posting, or the task returns at its first check.
        virtualWallNeedUpdate = true;
        mHandler.post(mUpdateVirtualWall);
    }

    /**
     * Returns "" for a null object or empty key; otherwise org.json's getString is used, which
     * throws JSONException when the key is missing.
     */
    private String getJsonString(JSONObject jsonObj, String key)  throws JSONException {
        String strReturn = "";
        if (jsonObj != null && !key.isEmpty()) {
            strReturn = jsonObj.getString(key);
        }
        return strReturn;
    }

    /**
     * -1.0 marks the skipped case of a null object or empty key; a missing key throws instead, so
     * with a real key and object the -1 default is never returned.
     */
    private float getJsonFloat(JSONObject jsonObj, String key) throws JSONException {
        float value = -1.0f;
        if (jsonObj != null && !key.isEmpty()) {
            value = (float)jsonObj.getDouble(key);
        }
        return value;
    }

    /**
     * Same rule for ints: -1 for a null object or empty key, JSONException for a missing key or a
     * value that cannot be read as a number.
     */
    private int getJsonInt(JSONObject jsonObj, String key) throws JSONException {
        int value = -1;
        if (jsonObj != null && !key.isEmpty()) {
            value = jsonObj.getInt(key);
        }
        return value;
    }

    /**
     * Returns element idx of the array under key as a float, or -1.0 for a null object, empty key
     * or negative idx. A missing key or an index past the end throws JSONException, and a value
     * that is not an array fails the cast.
     */
    private float getJsonFloatArray(JSONObject jsonObj, String key, int idx) throws JSONException {
        float value = -1.0f;
        if (jsonObj != null && !key.isEmpty() && idx >= 0) {
            JSONArray jsonArray = (JSONArray) jsonObj.get(key);
            value = (float)jsonArray.getDouble(idx);
        }
        return value;
    }

    /**
     * Accepts '#' followed by six or eight hex digits, a total length of 7 or 9. "#FF8000" passes,
     * "#FF80" fails on length and "#GG8000" fails on the digit check.
     */
    private boolean isColorFormat(String colorFormat) {
        if (colorFormat.isEmpty()) {
            return false;
        }
        if (colorFormat.charAt(0) != '#') {
            return false;
        }
        int length = colorFormat.length();
        Log.i(TAG, "isColorFormat() colorFormat = " + colorFormat + " length = " + length);
        if (length != 9 && length != 7) {
            Log.i(TAG, "isColorFormat() invalid colorformat = " + colorFormat);
            return false;
        }
        for (int i=1; i<length; i++) {
            if(Character.digit(colorFormat.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends one beam attribute to native code. A missing width, length or colour key throws and
     * nothing is sent; an empty or malformed colour string leaves those channels at 0 and the beam
     * is still sent.
     */
    private void setBeamAttribute(JSONObject beamObject) {
        ControllerBeamAttribute currentBeamData = new ControllerBeamAttribute();
        try {
                currentBeamData.mStartWidth = getJsonFloat(beamObject, "start_width");
                currentBeamData.mEndWidth = getJsonFloat(beamObject, "end_width");
                currentBeamData.mLength = getJsonFloat(beamObject, "length");

                String startColor = getJsonString(beamObject, "start_color");
                Log.i(TAG, "setBeamAttribute() start_color = " + startColor);
                if (!startColor.isEmpty()) {
                    if (isColorFormat(startColor))
                    {
                        // Reads four byte pairs, the last as alpha from positions 7 and 8; #RRGGBB
                        // has no alpha pair and is opaque. "#FF800040" gives R 1.0,
                        // G 128/255 ≈ 0.502, B 0, A 64/255 ≈ 0.251.
                        int start_color_r = Integer.valueOf(startColor.substring(1, 3), 16).intValue();
                        int start_color_g = Integer.valueOf(startColor.substring(3, 5), 16).intValue();
                        int start_color_b = Integer.valueOf(startColor.substring(5, 7), 16).intValue();
                        int start_color_a = startColor.length() == 9 ? Integer.valueOf(startColor.substring(7, 9), 16).intValue() : 255;
                        currentBeamData.mStartColorR = start_color_r / 255.0f;
                        currentBeamData.mStartColorG = start_color_g / 255.0f;
                        currentBeamData.mStartColorB = start_color_b / 255.0f;
                        currentBeamData.mStartColorA = start_color_a / 255.0f;
                    }
                }

                String endColor = getJsonString(beamObject, "end_color");
                Log.i(TAG, "setBeamAttribute() end_color = " + endColor);
                if (!endColor.isEmpty()) {
                    if (isColorFormat(endColor))
                    {
                        // Same layout as the start color: four pairs, alpha last, or opaque.
                        int end_color_r = Integer.valueOf(endColor.substring(1, 3), 16).intValue();
                        int end_color_g = Integer.valueOf(endColor.substring(3, 5), 16).intValue();
                        int end_color_b = Integer.valueOf(endColor.substring(5, 7), 16).intValue();
                        int end_color_a = endColor.length() == 9 ? Integer.valueOf(endColor.substring(7, 9), 16).intValue() : 255;

                        currentBeamData.mEndColorR   = end_color_r / 255.0f;
                        currentBeamData.mEndColorG   = end_color_g / 255.0f;
                        currentBeamData.mEndColorB   = end_color_b / 255.0f;
                        currentBeamData.mEndColorA   = end_color_a / 255.0f;
                    }
                }
                Log.i(TAG, "setBeamAttribute() start_width = " + currentBeamData.mStartWidth
                        + " end_width = " + currentBeamData.mEndWidth + " length = " + currentBeamData.mLength
                        + " start_color_r = " + currentBeamData.mStartColorR + " start_color_g = " + currentBeamData.mStartColorG
                        + " start_color_b = " + currentBeamData.mStartColorB + " start_color_a = " + currentBeamData.mStartColorA
                        + " end_color_r = " + currentBeamData.mEndColorR + " end_color_g = " + currentBeamData.mEndColorG
                        + " end_color_b = " + currentBeamData.mEndColorB + " end_color_a = " + currentBeamData.mEndColorA);
                // Reached only when every key read above succeeded.
                VRPlatform.nativeSetControllerBeamAttributeClass(currentBeamData);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = " + e);
        }
    }

    /**
     * The diameter, distance and colour keys must all exist or the JSONException skips the native
     * call; an empty or malformed colour leaves the colour at 0.
     */
    private void setPointAttribute(JSONObject pointObject) {
        ControllerPointAttribute currentPointData = new ControllerPointAttribute();
        try {
                currentPointData.mPointDiameter = getJsonFloat(pointObject, "diameter");
                currentPointData.mPointDistance = getJsonFloat(pointObject, "distance");

                String colorFormat = getJsonString(pointObject, "color");
                Log.i(TAG, "setPointAttribute() color = " + colorFormat);
                if (!colorFormat.isEmpty()) {
                    if (isColorFormat(colorFormat))
                    {
                        // Four pairs, alpha last, or opaque without one; "#00FF00FF" gives R 0,
                        // G 1.0, B 0, A 1.0.
                        int point_color_r = Integer.valueOf(colorFormat.substring(1, 3), 16).intValue();
                        int point_color_g = Integer.valueOf(colorFormat.substring(3, 5), 16).intValue();
                        int point_color_b = Integer.valueOf(colorFormat.substring(5, 7), 16).intValue();
                        int point_color_a = colorFormat.length() == 9 ? Integer.valueOf(colorFormat.substring(7, 9), 16).intValue() : 255;
                        currentPointData.mPointColorR = point_color_r / 255.0f;
                        currentPointData.mPointColorG = point_color_g / 255.0f;
                        currentPointData.mPointColorB = point_color_b / 255.0f;
                        currentPointData.mPointColorA = point_color_a / 255.0f;
                    }
                }
                Log.i(TAG, "setPointAttribute() diameter = " + currentPointData.mPointDiameter
                        + " distance = " + currentPointData.mPointDistance + " color_r = " + currentPointData.mPointColorR
                        + " color_g = " + currentPointData.mPointColorG + " color_b = " + currentPointData.mPointColorB
                        + " color_a = " + currentPointData.mPointColorA );
                VRPlatform.nativeSetControllerPointAttributeClass(currentPointData);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = " + e);
        }
    }

    /**
     * Needs four arrays of at least three numbers and four scalar keys; any missing value throws
     * JSONException and no arm data is sent.
     */
    private void setCtrllerArmModelAttribute(JSONObject armObject) {
        ControllerArmModelAttribute armData = new ControllerArmModelAttribute();

        try {
                armData.mHeadToElbowOffsetX           = getJsonFloatArray(armObject, "head_to_elbow_offset", 0);
                armData.mHeadToElbowOffsetY           = getJsonFloatArray(armObject, "head_to_elbow_offset", 1);
                armData.mHeadToElbowOffsetZ           = getJsonFloatArray(armObject, "head_to_elbow_offset", 2);

                armData.mElbowToWristOffsetX          = getJsonFloatArray(armObject, "elbow_to_wrist_offset", 0);
                armData.mElbowToWristOffsetY          = getJsonFloatArray(armObject, "elbow_to_wrist_offset", 1);
                armData.mElbowToWristOffsetZ          = getJsonFloatArray(armObject, "elbow_to_wrist_offset", 2);

                armData.mWristToControllerOffsetX     = getJsonFloatArray(armObject, "wrist_to_controller_offset", 0);
                armData.mWristToControllerOffsetY     = getJsonFloatArray(armObject, "wrist_to_controller_offset", 1);
                armData.mWristToControllerOffsetZ     = getJsonFloatArray(armObject, "wrist_to_controller_offset", 2);

                armData.mElbowPitchAngleOffsetX       = getJsonFloatArray(armObject, "elbow_pitch_angle_offset", 0);
                armData.mElbowPitchAngleOffsetY       = getJsonFloatArray(armObject, "elbow_pitch_angle_offset", 1);
                armData.mElbowPitchAngleOffsetZ       = getJsonFloatArray(armObject, "elbow_pitch_angle_offset", 2);

                armData.mElbowPitchAngleMin           = getJsonFloat(armObject, "elbow_pitch_angle_min");
                armData.mElbowPitchAngleMax           = getJsonFloat(armObject, "elbow_pitch_angle_max");
                armData.mElbowYAxisRaiseHeight        = getJsonFloat(armObject, "elbow_yaxis_raise_height");
                armData.mElbowZAxisRaiseDepth         = getJsonFloat(armObject, "elbow_zaxis_raise_depth");
                Log.i(TAG, "setCtrllerArmModelAttribute() head_to_elbow_offset.x       = " + armData.mHeadToElbowOffsetX
                        + " head_to_elbow_offset.y       = " + armData.mHeadToElbowOffsetY
                        + " head_to_elbow_offset.z       = " + armData.mHeadToElbowOffsetZ
                        + " elbow_to_wrist_offset.x      = " + armData.mElbowToWristOffsetX
                        + " elbow_to_wrist_offset.y      = " + armData.mElbowToWristOffsetY
                        + " elbow_to_wrist_offset.z      = " + armData.mElbowToWristOffsetZ
                        + " wrist_to_controller_offset.x = " + armData.mWristToControllerOffsetX
                        + " wrist_to_controller_offset.y = " + armData.mWristToControllerOffsetY
                        + " wrist_to_controller_offset.z = " + armData.mWristToControllerOffsetZ
                        + " elbow_pitch_angle_offset.x   = " + armData.mElbowPitchAngleOffsetX
                        + " elbow_pitch_angle_offset.y   = " + armData.mElbowPitchAngleOffsetY
                        + " elbow_pitch_angle_offset.z   = " + armData.mElbowPitchAngleOffsetZ
                        + " elbow_pitch_angle_min        = " + armData.mElbowPitchAngleMin
                        + " elbow_pitch_angle_max        = " + armData.mElbowPitchAngleMax
                        + " elbow_yaxis_raise_height     = " + armData.mElbowYAxisRaiseHeight
                        + " elbow_zaxis_raise_depth      = " + armData.mElbowZAxisRaiseDepth);
                VRPlatform.nativeSetControllerArmModeAttributeClass(armData);
        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = " + e);
        }
    }

    /**
     * Service-side copy of the overlay reader: builds a local OverlayAttribute, leaves
     * mOverlayAttribute untouched and reports nothing back. The gaze, loading and block_bg keys
     * must all exist, since getString throws on a missing key and the catch then drops the whole
     * set.
     */
    private void setOverlayAttribute(IVRConfigService configService) {

        try {
            String overlayProperty = configService.getConfigValue("overlay_property");
            if (overlayProperty != null && !overlayProperty.isEmpty()) {
                JSONObject parentJsonObj = new JSONObject(overlayProperty);
                OverlayAttribute overlayAttribute = new OverlayAttribute();
                // getString returns the nested object as JSON text, which is then parsed again
                // into its own object.
                String gaze = parentJsonObj.getString("gaze");
                if (!gaze.isEmpty()) {
                    JSONObject gazeObject = new JSONObject(gaze);
                    overlayAttribute.mEnableGaze = getJsonInt(gazeObject, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }
                String loading = parentJsonObj.getString("loading");
                if (!loading.isEmpty()) {
                    JSONObject loadingObject = new JSONObject(loading);
                    overlayAttribute.mEnableLoading = getJsonInt(loadingObject, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }
                String blockBg = parentJsonObj.getString("block_bg");
                if (!blockBg.isEmpty()) {
                    JSONObject blockBgObject = new JSONObject(blockBg);
                    overlayAttribute.mEnableBlockBG = getJsonInt(blockBgObject, "enable");
                    String blockBbColor = getJsonString(blockBgObject, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                    if (!blockBbColor.isEmpty()) {
                        if (isColorFormat(blockBbColor))
                        {
                            // Only the RGB pairs are read; an eight-digit colour's alpha pair is
                            // ignored. "#336699" gives 51/255 = 0.2, 102/255 = 0.4 and 153/255 =
                            // 0.6.
                            int block_bg_color_r = Integer.valueOf(blockBbColor.substring(1, 3), 16).intValue();
                            int block_bg_color_g = Integer.valueOf(blockBbColor.substring(3, 5), 16).intValue();
                            int block_bg_color_b = Integer.valueOf(blockBbColor.substring(5, 7), 16).intValue();
                            overlayAttribute.mBlockBGColorR = block_bg_color_r / 255.0f;
                            overlayAttribute.mBlockBGColorG = block_bg_color_g / 255.0f;
                            overlayAttribute.mBlockBGColorB = block_bg_color_b / 255.0f;
                        }
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }
                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + overlayAttribute.mEnableGaze
                        + " mEnableLoading = " + overlayAttribute.mEnableLoading
                        + " mEnableBlockBG = " + overlayAttribute.mEnableBlockBG
                        + " mBlockBGColorR = " + overlayAttribute.mBlockBGColorR
                        + " mBlockBGColorG = " + overlayAttribute.mBlockBGColorG
                        + " mBlockBGColorB = " + overlayAttribute.mBlockBGColorB);
                // The native call happens only after all three nodes have been read.
                VRPlatform.nativeSetOverlayAttributeClass(overlayAttribute);
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
    }

    /**
     * Decorator-side reader with the same key rules as the service overload, but it stores the
     * result in mOverlayAttribute for getOverlayAttribute and reports success. Every exception is
     * caught inside, so no checked exception leaves it despite the throws clause.
     */
    private boolean setOverlayAttribute(VRActivityDecorator decorator) throws Exception {
        boolean overlayPropertyApplied = false;
        try {
            String overlayProperty = decorator.getConfigData("overlay_property");
            if (overlayProperty != null && !overlayProperty.isEmpty()) {
                JSONObject parentJsonObj = new JSONObject(overlayProperty);
                // The field is replaced before parsing, so a later exception leaves
                // getOverlayAttribute returning a partly filled object that was never sent.
                mOverlayAttribute = new OverlayAttribute();
                String gaze = parentJsonObj.getString("gaze");
                if (!gaze.isEmpty()) {
                    JSONObject gazeObject = new JSONObject(gaze);
                    mOverlayAttribute.mEnableGaze = getJsonInt(gazeObject, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }
                String loading = parentJsonObj.getString("loading");
                if (!loading.isEmpty()) {
                    JSONObject loadingObject = new JSONObject(loading);
                    mOverlayAttribute.mEnableLoading = getJsonInt(loadingObject, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }
                String blockBg = parentJsonObj.getString("block_bg");
                if (!blockBg.isEmpty()) {
                    JSONObject blockBgObject = new JSONObject(blockBg);
                    mOverlayAttribute.mEnableBlockBG = getJsonInt(blockBgObject, "enable");
                    String blockBbColor = getJsonString(blockBgObject, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                    if (!blockBbColor.isEmpty()) {
                        if (isColorFormat(blockBbColor))
                        {
                            int block_bg_color_r = Integer.valueOf(blockBbColor.substring(1, 3), 16).intValue();
                            int block_bg_color_g = Integer.valueOf(blockBbColor.substring(3, 5), 16).intValue();
                            int block_bg_color_b = Integer.valueOf(blockBbColor.substring(5, 7), 16).intValue();
                            mOverlayAttribute.mBlockBGColorR = block_bg_color_r / 255.0f;
                            mOverlayAttribute.mBlockBGColorG = block_bg_color_g / 255.0f;
                            mOverlayAttribute.mBlockBGColorB = block_bg_color_b / 255.0f;
                        }
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }
                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + mOverlayAttribute.mEnableGaze
                        + " mEnableLoading = " + mOverlayAttribute.mEnableLoading
                        + " mEnableBlockBG = " + mOverlayAttribute.mEnableBlockBG
                        + " mBlockBGColorR = " + mOverlayAttribute.mBlockBGColorR
                        + " mBlockBGColorG = " + mOverlayAttribute.mBlockBGColorG
                        + " mBlockBGColorB = " + mOverlayAttribute.mBlockBGColorB);
                VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);
                // The flag turns true only here, after the native call.
                overlayPropertyApplied = true;
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
        return overlayPropertyApplied;
    }

    /**
     * Returns the last decorator-parsed overlay settings, or null before any.
     */
    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    /**
     * Returns true when either part succeeds: an overlayControllerPosition triple that parses, or
     * a controller_property holding beam, pointer and arm keys. The two parts are tried
     * independently, so a failed position does not stop the controller properties.
     */
    private boolean setOverlayControllerAttribute(VRActivityDecorator decorator) {
        boolean controllerAttributeApplied = false;
        try {
            String position = decorator.getConfigData("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (position != null && !position.isEmpty()) {
                // Each number needs a decimal point and may start with '-': "0.1,-0.25,1.0" yields
                // x 0.1, y -0.25, z 1.0, while "1,2,3" finds no match and sends nothing. find()
                // also accepts the triple inside a longer string.
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);
                if(m.find()) {
                    try {
                        MatchResult matchResult = m.toMatchResult();
                        float x = Float.parseFloat(matchResult.group(1));
                        float y = Float.parseFloat(matchResult.group(2));
                        float z = Float.parseFloat(matchResult.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                        controllerAttributeApplied = true;
                    } catch(Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            String controllerProperty = decorator.getConfigData("controller_property");
            if (controllerProperty != null && !controllerProperty.isEmpty()) {
                JSONObject controllerJsonObj= new JSONObject(controllerProperty);

                // A missing beam, pointer or arm key throws here and skips the later keys and the
                // success flag.
                String beam = controllerJsonObj.getString("beam");
                if (!beam.isEmpty()) {
                    JSONObject beamObject = new JSONObject(beam);
                    setBeamAttribute(beamObject);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }
                String pointer = controllerJsonObj.getString("pointer");
                if (!pointer.isEmpty()) {
                    JSONObject pointObject = new JSONObject(pointer);
                    setPointAttribute(pointObject);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }
                String arm = controllerJsonObj.getString("arm");
                if (!arm.isEmpty()) {
                    JSONObject armObject = new JSONObject(arm);
                    setCtrllerArmModelAttribute(armObject);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
                // Set after the three sub-readers run; each catches its own errors, so a beam,
                // pointer or arm that failed to parse still counts as applied.
                controllerAttributeApplied = true;
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
        return controllerAttributeApplied;
    }

    /**
     * Service-side twin of the decorator reader, with the same parsing rules and no result flag.
     */
    private void setOverlayControllerAttribute(IVRConfigService configService) {

        try {
            String position = configService.getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (position != null && !position.isEmpty()) {
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);
                if(m.find()) {
                    try {
                        MatchResult matchResult = m.toMatchResult();
                        float x = Float.parseFloat(matchResult.group(1));
                        float y = Float.parseFloat(matchResult.group(2));
                        float z = Float.parseFloat(matchResult.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    } catch(Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            String controllerProperty = configService.getConfigValue("controller_property");
            // An empty or null value logs at info level and sends nothing.
            if (controllerProperty != null && !controllerProperty.isEmpty()) {
                JSONObject controllerJsonObj= new JSONObject(controllerProperty);

                String beam = controllerJsonObj.getString("beam");
                if (!beam.isEmpty()) {
                    JSONObject beamObject = new JSONObject(beam);
                    setBeamAttribute(beamObject);
                } else {
                    Log.i (TAG, "setOverlayControllerAttribute() cannot find beam node");
                }
                String pointer = controllerJsonObj.getString("pointer");
                if (!pointer.isEmpty()) {
                    JSONObject pointObject = new JSONObject(pointer);
                    setPointAttribute(pointObject);
                } else {
                    Log.i (TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }
                String arm = controllerJsonObj.getString("arm");
                if (!arm.isEmpty()) {
                    JSONObject armObject = new JSONObject(arm);
                    setCtrllerArmModelAttribute(armObject);
                } else {
                    Log.i (TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
            } else {
                Log.i (TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
    }

    /**
     * Starts from the defaults in PerformanceConfigAttribute and overrides them from
     * performance_property; the result is sent to native code only if the JSON parsed with all
     * three keys present.
     */
    private void setPerformanceAttribute() {
        String performance = "";
        boolean performanceParsed = false;
        PerformanceConfigAttribute performanceAttribute = new PerformanceConfigAttribute();

        try {
            if (mDecorator != null) {
                // With a null decorator performance stays "", so the service is tried next.
                performance = mDecorator.getConfigData("performance_property");
            }
            // The decorator's value wins; the OEM service is asked only when that value is null or
            // empty. A value still null after that ends in the catch below, and nothing is sent.
            if (performance == null || performance.isEmpty()){
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    performance = configService.getConfigValue("performance_property");
                } else {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
                }
            }
            if (!performance.isEmpty()) {
                JSONObject parentJsonObj = new JSONObject(performance);
                // getInt and getString throw on a missing key, so all three keys are required; a
                // policy of -1 or an empty mask keeps the default.
                int policy = parentJsonObj.getInt("policy");
                if (policy != -1) {
                    performanceAttribute.policy = policy;
                }
                String renderMask = parentJsonObj.getString("render_cpu_affinity_mask");
                if (!renderMask.isEmpty()) {
                    performanceAttribute.render_cpu_affinity_mask = renderMask;
                }
                String warpMask   = parentJsonObj.getString("warp_cpu_affinity_mask");
                if (!warpMask.isEmpty()) {
                    performanceAttribute.warp_cpu_affinity_mask = warpMask;
                }
                // Set whenever either source was parsed.
                performanceParsed = true;
            } else {
                Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() fail: " + e);
        }

        // When parsing fails no native call is made, even though the defaults were built.
        if (performanceParsed == false) {
            Log.e(TAG, "[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
        } else {
            VRPlatform.nativeSetPerformanceAttribute(performanceAttribute);
            Log.d(TAG,"[VRPerformanceJAVA] Set performance_property: policy=" + performanceAttribute.policy
                    + ", render_mask=" + performanceAttribute.render_cpu_affinity_mask
                    + ", warp_mask=" + performanceAttribute.warp_cpu_affinity_mask );

        }
    }

    /**
     * Reads neck offsets only from the decorator. The platform type picks the svr_ or wvr_ key
     * pair; a missing key for the chosen type throws and nothing is sent.
     */
    private void setNeckModelOffset() {
        try {
            String neckModelOffset = "";
            if (mDecorator != null) {
                neckModelOffset = mDecorator.getConfigData("neckmodel_property");
            }
            if (neckModelOffset != null && !neckModelOffset.isEmpty()) {
                float vertical   = 0.0f;
                float horizontal = 0.0f;
                JSONObject parentJsonObj = new JSONObject(neckModelOffset);
                if (VRPlatform.getPlatformType().equals("SVR")) {
                    vertical   = (float)parentJsonObj.getDouble("svr_vertical_offset");
                    horizontal = (float)parentJsonObj.getDouble("svr_horizontal_offset");
                } else if (VRPlatform.getPlatformType().equals("WVR")) {
                    vertical   = (float)parentJsonObj.getDouble("wvr_vertical_offset");
                    horizontal = (float)parentJsonObj.getDouble("wvr_horizontal_offset");
                }
                // Sent even when the platform type matches neither branch, with both offsets 0.
                nativeSetNeckModelOffset(vertical, horizontal);
            } else {
                Log.e(TAG, "[SetNeckModelOffsetJAVA] No neckmodel_property node found.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[SetNeckModelOffsetJAVA] Exception fail: " + e + ", Suggest updating your OEM-Service to the latest version.");
        }
    }

    /**
     * Reads stencilmesh_property only from the service; without a connection the string stays
     * empty and nothing is sent.
     */
    private void setStencilMeshAttribute() {
        try {
            String stencilMesh = "";
            if (mServiceConnected && mService != null) {
                Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh attribute from OEM-Service.");
                IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                stencilMesh = configService.getConfigValue("stencilmesh_property");
            } else {
                Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh attribute from OEM-Service failed.");
            }

            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh attribute: " + stencilMesh);
            if (stencilMesh != null && !stencilMesh.isEmpty()) {
                JSONObject stencilMeshJsonObj= new JSONObject(stencilMesh);
                StencilMeshConfigAttribute stencilMeshAttribute = new StencilMeshConfigAttribute();
                boolean realtime = false;
                float[] center;
                float[] radius;

                // realtime must exist as a boolean, or the JSONException drops the whole setting.
                realtime = stencilMeshJsonObj.getBoolean("realtime");
                Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_property: realtime = " + realtime);
                stencilMeshAttribute.realtime = realtime;

                center = new float[]{getJsonFloatArray(stencilMeshJsonObj, "center", 0), getJsonFloatArray(stencilMeshJsonObj, "center", 1)};
                // A missing center key throws rather than returning -1, so -1.0 here means the
                // array itself holds -1 at index 0, and the constructor default is kept.
                if (center[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_property: center = [" + center[0] + ", " + center[1] + "]");
                    stencilMeshAttribute.center = center;
                }

                radius = new float[]{getJsonFloatArray(stencilMeshJsonObj, "radius", 0), getJsonFloatArray(stencilMeshJsonObj, "radius", 1)};
                if (radius[0] != -1.0f) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_property: radius = [" + radius[0] + ", " + radius[1] + "]");
                    stencilMeshAttribute.radius = radius;
                }

                // Sent with the constructor defaults for any part not overridden.
                VRPlatform.nativeSetStencilMeshAttribute(stencilMeshAttribute);
            } else {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshAttribute() cannot find stencilmesh_property node.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[VRStencilMeshJAVA] setStencilMeshAttribute() fail: " + e);
        }
    }

    /**
     * Called only from onServiceConnected with a fresh proxy; a null or empty value returns
     * without sending anything.
     */
    private void setWatchDogConfig(IVRConfigService configService) {
        try {
            String jsonStr = configService.getConfigValue("watchdog_config");
            Log.e(TAG, "setWatchdogConfig(): jsonStr = " + jsonStr);
            if (jsonStr == null || jsonStr.isEmpty()) {
                Log.i(TAG, "setWatchdogConfig(): watchdog_config not found");
                return;
            }
            JSONObject parentJsonObj= new JSONObject(jsonStr);
            WatchDogConfig config = new WatchDogConfig();
            // getInt throws on a missing or non-numeric value, ending in the catch with no native
            // call.
            config.mDefaultTimeoutMs = parentJsonObj.getInt("default_timeout_ms");
            config.mDefaultWarningMs = parentJsonObj.getInt("default_warning_ms");
            config.mSubmitTimeoutMs = parentJsonObj.getInt("submit_timeout_ms");
            config.mSubmitWarningMs = parentJsonObj.getInt("submit_warning_ms");
            config.mUnityTimeoutMs = parentJsonObj.getInt("unity_timeout_ms");
            config.mUnityWarningMs = parentJsonObj.getInt("unity_warning_ms");

            VRPlatform.nativeSetWatchDogConfig(config);
        } catch (Exception e) {
            Log.e(TAG,
                    "setWatchdogConfig(): " + e);
        }
    }

    /**
     * Runs on the handler thread. The decorator path needs the three numeric strings to parse, and
     * Float.valueOf throws on null or bad text, which moves on to the service path. Image strings
     * that decode badly give null bitmaps rather than the fallback.
     */
    private Runnable mUpdateVirtualWall = new Runnable() {
        @Override
        public void run() {
            if (!virtualWallNeedUpdate) {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }
            boolean ret = false;
            try {
                Bitmap virtualWallImage = StringToBitMap(mDecorator.getConfigData("virtualWallTileImage"));
                Bitmap virtualWallCameraImage = StringToBitMap(mDecorator.getConfigData("virtualWallCameraImage"));
                // An unset scale key alone makes Float.valueOf throw and forces the fallback.
                float virtualWallScaledTile = Float.valueOf(mDecorator.getConfigData("scaledTile"));
                float virtualWallScaledCamera = Float.valueOf(mDecorator.getConfigData("scaledCamera"));
                float virtualWallExtendHeight = Float.valueOf(mDecorator.getConfigData("extendHeight"));
                VRPlatform.nativeCustomizeChaperone(
                        virtualWallImage,
                        virtualWallCameraImage,
                        virtualWallScaledTile,
                        virtualWallScaledCamera,
                        virtualWallExtendHeight);
                ret = true;
                Log.d(TAG, "Set virtualWall property done.");
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }
            // Fall back to the OEM service when the decorator's config could not be applied
            try {
                // The service path runs only when the decorator call did not succeed and the
                // service is connected.
                if (mServiceConnected && mService != null && ret == false) {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    // The service supplies the images and numbers through its own getters, without
                    // any getConfigData parsing.
                    VRPlatform.nativeCustomizeChaperone(
                            configService.getVirtualWallTileImage(),
                            configService.getVirtualWallCameraImage(),
                            configService.getVirtualWallScaledTile(),
                            configService.getVirtualWallScaledCamera(),
                            configService.getVirtualWallExtendHeight());
                    ret = true;
                    Log.d(TAG, "Set virtualWall property done.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }
            // Clearing the flag only on success means a later post, such as the one in
            // onServiceConnected, retries with whatever source is then available.
            if (ret) {
                virtualWallNeedUpdate = false;
            }
        }
    };

    /**
     * Decodes Base64 text into a bitmap; a decode error is logged and gives null, and
     * BitmapFactory itself returns null for bytes that are not an image.
     */
    private static Bitmap StringToBitMap(String encodedString) {
        try {
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Native hook taking the neck model offsets chosen in setNeckModelOffset; unlike the other
     * setters it is declared on this class, not on VRPlatform.
     */
    private static native void nativeSetNeckModelOffset(float vertical, float horizontal);
}
