/*
 * Reads and writes single name/value settings in the vr_data2 content provider: a controller role
 * string in the Role table and two entries in the Arena table. Get the shared object from
 * getInstance, then call setContext before any read or write, because each one goes through the
 * resolver cached there. Writes send an update filtered by "name = ?" with the setting's key.
 * Reads query with the same filter and scan the rows for one whose name starts with the key as its
 * first space-separated word, returning that row's value as a string or null.
 */
package com.htc.vr.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ContentProvider {
        private static String LOG_TAG = "ContentProvider";
	/**
	 * Shared instance from getInstance, created on the first call and reused afterwards.
	 */
	private static ContentProvider mInstance=null;
	private static Context mContext=null;
	/**
	 * Null until setContext runs, and every read and write calls through it.
	 */
	private ContentResolver resolver = null;
	/**
	 * Each read overwrites this with the value of the last row it looked at; the read methods
	 * return their result directly, so it only mirrors the latest read.
	 */
	private String readvalue = null;
	private static String uriString_Role = "content://vr_data2/Role";
	private static String name_Role = "role_default";
	private static String uriString_Arena = "content://vr_data2/Arena";
	private static String name_arena = "arena_visible";
	/**
	 * Same URI as the Arena entry above, so passenger mode lives in the Arena table and is told
	 * apart from the visible flag only by its name key.
	 */
	private static String uriString_setPassengerMode = "content://vr_data2/Arena";
	private static String name_setPassengerMode = "arena_developer";
	
	private Uri uri_Role = Uri.parse(uriString_Role);
	private Uri uri_Arena = Uri.parse(uriString_Arena);
	private Uri uri_setPassengerMode = Uri.parse(uriString_setPassengerMode);

	
	public ContentProvider() {
	    Log.i( LOG_TAG, "constructor" );
	}
	
	public static ContentProvider getInstance() {
	    if (mInstance == null) {
		mInstance = new ContentProvider();
	    }
	    return mInstance;
	}
	
	/**
	 * Stores the context statically and caches its ContentResolver; this must happen before any
	 * read or write.
	 */
	public void setContext(Context context) {
	    mContext = context;
	    resolver = mContext.getContentResolver();
	}
		
	/**
	 * Sets the value column of the row named by the role key; the row count that update returns is
	 * ignored, so a missing row shows up only through the debug log.
	 */
	public void writeControllerRoleValue(String value) {
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_Role };

	    ContentValues values = new ContentValues();
	    values.put("name", name_Role);
	    values.put("value", value);
        

	    resolver.update(uri_Role, values, where, selectionArgs);
	    Log.d( LOG_TAG, "writeControllerRoleValue() " + value);
	}

	/**
	 * The int goes into the value column of the arena_visible row, while readVirtualWallValue
	 * fetches that column with getString.
	 */
	public void writeVirtualWallValue(int value) {
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_arena };

	    ContentValues values = new ContentValues();
	    values.put("name", name_arena);
	    values.put("value", value);
        
	    resolver.update(uri_Arena, values, where, selectionArgs);
	    Log.d( LOG_TAG, "writeVirtualWallValue() " + value);
	}

	public String readVirtualWallValue() {
	    String where = new String("name = ?");
	    // java handle multiple arguments as an array in the parameter
	    String [] selectionArgs = { name_arena };
	    
	    // Cleared so that a read finding nothing does not keep the previous call's value.
	    readvalue = null;              
	    // Columns to retrieve
	    String [] mProjection = { "name", "value" };
	    
	    // Making the provider call
	    Cursor mMyCursor = resolver.query(uri_Arena,   // Retrieve data from here
					      mProjection,            // Projection: columns to return
					      where,                 // the "where" columns to look for
					      selectionArgs,               // the values to compare your columns to
					      null);                // sort order
	    if (mMyCursor != null) {		
		int nameColumnIndex = mMyCursor.getColumnIndex("name");
		int valueColumnIndex = mMyCursor.getColumnIndex("value");
		
		String[] nameValue;
		String name;
		// Walks every returned row; the query already filters by name, and this loop checks the
		// first word of each name again.
		while (mMyCursor.moveToNext()) {
		    name = mMyCursor.getString(nameColumnIndex);
		    readvalue = mMyCursor.getString(valueColumnIndex);
		    // Only the first word of the stored name is compared, so a name like "arena_visible
		    // extra" splits to ["arena_visible", "extra"] and still matches.
		    nameValue = name.split(" ");
		    Log.d( LOG_TAG, "getString: (name , value) = (" + nameValue[0] + " , " + readvalue +")");

		    if(nameValue[0].equals(name_arena)){
			// Closed here because returning early skips the close after the loop.
			mMyCursor.close();
			return readvalue;
		    }
		}
		mMyCursor.close();
		Log.e( LOG_TAG, "Cannot found assinged key");
	    } else
		Log.e( LOG_TAG, "Cannot found query value");

	    // Reached when the query gave no cursor or no row's name matched.
	    return null;
	}

	public void writePassengerModeValue(int value) {
	    String where = new String("name = ?");
	    String [] selectionArgs = { name_setPassengerMode };

	    ContentValues values = new ContentValues();
	    values.put("name", name_setPassengerMode);
	    values.put("value", value);
        
	    resolver.update(uri_setPassengerMode, values, where, selectionArgs);
	    Log.d( LOG_TAG, "writePassengerModeValue() " + value);
	}

	/**
	 * Same lookup as readVirtualWallValue but keyed on arena_developer, and it logs an error for
	 * each non-matching row instead of once after the loop.
	 */
	public String readPassengerModeValue() {
	    String where = new String("name = ?");
	    // java handle multiple arguments as an array in the parameter
	    String [] selectionArgs = { name_setPassengerMode };
	    
	    readvalue = null;              
	    // Columns to retrieve
	    String [] mProjection = { "name", "value" };
	    
	    // Making the provider call
	    Cursor mMyCursor = resolver.query(uri_setPassengerMode,   // Retrieve data from here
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

		    if(nameValue[0].equals(name_setPassengerMode)){
			Log.d( LOG_TAG, " nameValue.equals(name_setPassengerMode): getString: (name , value) = (" + 
				nameValue[0] + " , " + readvalue +")");
			mMyCursor.close();
			return readvalue;
		    }
		    else {
		      Log.e( LOG_TAG, "Cannot found assinged key");
		    }
		}
		mMyCursor.close();
	    } else
		Log.e( LOG_TAG, "Cannot found query value");

	    return null;
	}
	
}
