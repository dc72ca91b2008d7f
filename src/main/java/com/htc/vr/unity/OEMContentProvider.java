/*
 * Reads and writes two name/value settings, an interaction mode and a gaze trigger type, kept in
 * one system table of the oem_data content provider. getInstance gives a shared object, and
 * setContext must run first because every call uses the ContentResolver it caches. Writes update
 * the row selected by "name = ?" with the setting's key. Reads query with that filter and return
 * the value of the first row whose name has the key as its first space-separated word, or null
 * when there is no cursor or no such row.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class OEMContentProvider {
        private static String LOG_TAG = "OEMContentProvider";
	private static OEMContentProvider mInstance=null;
	private static Context mContext=null;
	/**
	 * Null until setContext runs; the null checks below log this case but do not stop the resolver
	 * call that follows.
	 */
	private ContentResolver resolver = null;
	/**
	 * Holds the value of the last row a read looked at and is cleared at the start of each read.
	 */
	private String readvalue = null;
	private static String uriString_InteractionMode = 
		"content://oem_data/miac_config/system";
	private static String name_InteractionMode = "interactionMode";
	/**
	 * Same URI as the interaction mode setting, so both settings share one table and differ only
	 * in their name key.
	 */
	private static String uriString_GazeTriggerMode = 
		"content://oem_data/miac_config/system";
	private static String name_GazeTriggerMode = "gazeTriggerType";
	
	private Uri uri_InteractionMode = Uri.parse(uriString_InteractionMode);
	private Uri uri_GazeTriggerMode = Uri.parse(uriString_GazeTriggerMode);

	public OEMContentProvider() {
	    Log.i( LOG_TAG, "constructor" );
	}
	
	public static OEMContentProvider getInstance() {
	    if (mInstance == null) {
		mInstance = new OEMContentProvider();
	    }
	    return mInstance;
	}
	
	/**
	 * Must be called before any read or write; it stores the context statically and caches its
	 * resolver.
	 */
	public void setContext(Context context) {
	    mContext = context;
	    resolver = mContext.getContentResolver();
	}
	
	/****************** InteractionMode Begin *****************/	
	public void writeInteractionModeValue(String value) {
	    // The filter and the new values both use the interactionMode key, so only that row's value
	    // changes; the row count from update is ignored.
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_InteractionMode };

	    ContentValues values = new ContentValues();
	    values.put("name", name_InteractionMode);
	    values.put("value", value);
        
	    if (resolver == null) {
		Log.d(LOG_TAG, "resolver = null " );	
	    }
	    resolver.update(uri_InteractionMode, values, where, selectionArgs);
	    Log.d( LOG_TAG, "writeInteractionModeValue() " + value);
	}

	public String readInteractionModeValue() {
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_InteractionMode };
	    // Reset so that a failed lookup returns null rather than an earlier value.
	    readvalue = null;               

	    // Columns to retrieve
	    String [] mProjection = { "name", "value" };
	    if (resolver == null) {
		Log.d(LOG_TAG, "resolver = null " );	
	    }
	    Log.d( LOG_TAG , "test" + uri_InteractionMode);
	    // Making the provider call
	    Cursor mMyCursor = resolver.query(uri_InteractionMode,   // Retrieve data from here
					      mProjection,            // Projection: columns to return
					      where,                 // the "where" columns to look for
					      selectionArgs,               // the values to compare your columns to
					      null);                // sort order
	    if (mMyCursor != null) {		
		int nameColumnIndex = mMyCursor.getColumnIndex("name");
		int valueColumnIndex = mMyCursor.getColumnIndex("value");
		
		String[] nameValue;
		String name;
		while (mMyCursor.moveToNext()) {
		    name = mMyCursor.getString(nameColumnIndex);
		    readvalue = mMyCursor.getString(valueColumnIndex);
		    // Only the first word is compared: a stored name "interactionMode 2" splits to
		    // ["interactionMode", "2"] and matches the key.
		    nameValue = name.split(" ");
		    Log.d( LOG_TAG, "getString: (name , value) = (" + nameValue[0] + " , " + readvalue +")");

		    if(nameValue[0].equals(name_InteractionMode)){
			Log.d( LOG_TAG, " nameValue.equals(name_InteractionMode): getString: (name , value) = (" + 
				     nameValue[0] + " , " + readvalue +")");
			// Closed here because returning early skips the close after the loop.
			mMyCursor.close();
			return readvalue;
		    }
		}
		mMyCursor.close();
		Log.e( LOG_TAG, "Cannot found assinged key");
	    } else{
		Log.e( LOG_TAG, "Cannot found query value");
	    }
	    // Reached when the query gave no cursor or no row matched, so callers must handle null.
	    return null;
	}
	/******************* End InteractionMode ****************************/

	/****************** Gaze TriggerType Begin *****************/	
	public void writeGazeTriggerModeValue(String value) {
	    // Works like writeInteractionModeValue, but on the gazeTriggerType row of the same table.
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_GazeTriggerMode };

	    ContentValues values = new ContentValues();
	    values.put("name", name_GazeTriggerMode);
	    values.put("value", value);
        
	    if (resolver == null) {
		Log.d(LOG_TAG, "resolver = null " );	
	    }
	    resolver.update(uri_GazeTriggerMode, values, where, selectionArgs);
	    Log.d( LOG_TAG, "writeGazeTriggerModeValue() " + value);
	}

	/**
	 * Same scan as readInteractionModeValue keyed on gazeTriggerType; a match closes the cursor
	 * and returns its value, otherwise it logs an error and returns null.
	 */
	public String readGazeTriggerModeValue() {
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_GazeTriggerMode };
	    
	    readvalue = null;               

	    // Columns to retrieve
	    String [] mProjection = { "name", "value" };
	    if (resolver == null) {
		Log.d(LOG_TAG, "resolver = null " );	
	    }
	   
	    // Making the provider call
	    Cursor mMyCursor = resolver.query(uri_GazeTriggerMode,   // Retrieve data from here
					      mProjection,            // Projection: columns to return
					      where,                 // the "where" columns to look for
					      selectionArgs,               // the values to compare your columns to
					      null);                // sort order
	    if (mMyCursor != null) {		
		int nameColumnIndex = mMyCursor.getColumnIndex("name");
		int valueColumnIndex = mMyCursor.getColumnIndex("value");
		
		String[] nameValue;
		String name;
		while (mMyCursor.moveToNext()) {
		    name = mMyCursor.getString(nameColumnIndex);
		    readvalue = mMyCursor.getString(valueColumnIndex);
		    nameValue = name.split(" ");
		    Log.d( LOG_TAG, "getString: (name , value) = (" + nameValue[0] + " , " + readvalue +")");

		    if(nameValue[0].equals(name_GazeTriggerMode)){
			Log.d( LOG_TAG, " nameValue.equals(name_GazeTriggerMode): getString: (name , value) = (" +
				     nameValue[0] + " , " + readvalue +")");
			mMyCursor.close();
			return readvalue;
		    }
		}
		mMyCursor.close();
		Log.e( LOG_TAG, "Cannot found assinged key");
	    } else{
		Log.e( LOG_TAG, "Cannot found query value");
	    }
	    return null;
	}
	/*********************** GazeTriggerMode End ***************/	
	
}
