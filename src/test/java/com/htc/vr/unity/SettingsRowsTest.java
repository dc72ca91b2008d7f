/*
 * Reads and writes the virtual wall, passenger mode and controller role rows through
 * ContentProvider, and the interaction and gaze trigger rows through OEMContentProvider, using the
 * application's ContentResolver. Each write test also rereads a neighbouring row to show that the
 * write touched only its own row. rename changes a row's name directly, so tests can make a key go
 * missing or give it extra words; the provider objects record the cursors the reads opened, so the
 * test can check that each was closed.
 */
package com.htc.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** The settings rows the scenes read and write through ContentProvider and OEMContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {
    private static final Uri ROLE = Uri.parse("content://vr_data2/Role");
    /**
     * Rows read or renamed directly, bypassing the provider singletons' own methods.
     */
    private static final Uri SYSTEM = Uri.parse("content://oem_data/miac_config/system");

    private ContentResolver resolver;
    private ContentProvider vrData;
    private OEMContentProvider oemData;

    @Before
    public void setUp() {
        StandIns.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        vrData = ContentProvider.getInstance();
        vrData.setContext(RuntimeEnvironment.getApplication());
        oemData = OEMContentProvider.getInstance();
        oemData.setContext(RuntimeEnvironment.getApplication());
    }

    /** The value of the row {@code name} under {@code uri}, as the provider holds it. */
    private String row(Uri uri, String name) {
        try (Cursor cursor = resolver.query(uri, new String[] {"value"}, "name = ?",
                new String[] {name}, null)) {
            // Gives the first matching row's value, or null when none matches; try-with-resources
            // closes the cursor either way.
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }

    private void rename(Uri uri, String name, String newName, String value) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("value", value);
        // Changes both name and value of the matching row, so later lookups by the old name find
        // nothing.
        resolver.update(uri, values, "name = ?", new String[] {name});
    }

    @Test
    public void writesAndReadsTheVirtualWall() {
        String passenger = vrData.readPassengerModeValue();
        // Integer writes read back as their decimal strings, 0 as "0" and 1 as "1".
        vrData.writeVirtualWallValue(0);
        assertEquals("0", vrData.readVirtualWallValue());
        vrData.writeVirtualWallValue(1);
        assertEquals("1", vrData.readVirtualWallValue());
        assertEquals(passenger, vrData.readPassengerModeValue());
    }

    @Test
    public void writesAndReadsThePassengerMode() {
        String wall = vrData.readVirtualWallValue();
        vrData.writePassengerModeValue(7);
        assertEquals("7", vrData.readPassengerModeValue());
        assertEquals(wall, vrData.readVirtualWallValue());
    }

    @Test
    public void writesAndReadsTheInteractionMode() {
        String gaze = oemData.readGazeTriggerModeValue();
        oemData.writeInteractionModeValue("2");
        assertEquals("2", oemData.readInteractionModeValue());
        assertEquals(gaze, oemData.readGazeTriggerModeValue());
    }

    @Test
    public void writesAndReadsTheGazeTriggerMode() {
        String interaction = oemData.readInteractionModeValue();
        oemData.writeGazeTriggerModeValue("3");
        assertEquals("3", oemData.readGazeTriggerModeValue());
        assertEquals(interaction, oemData.readInteractionModeValue());
    }

    @Test
    public void writesTheControllerRole() {
        vrData.writeControllerRoleValue("left");
        // The role is checked on the raw row role_default under Role, since there is no read
        // method for it.
        assertEquals("left", row(ROLE, "role_default"));
        vrData.writeControllerRoleValue("right");
        assertEquals("right", row(ROLE, "role_default"));
    }

    @Test
    public void aMissingRowReadsAsNull() {
        // Passenger mode lives in the arena_developer row under Arena; renaming that row leaves
        // the passenger mode key with no row.
        rename(Uri.parse("content://vr_data2/Arena"), "arena_developer", "arena_guest", "1");
        assertNull(vrData.readPassengerModeValue());
        // The write updates only: it puts no row back.
        vrData.writePassengerModeValue(1);
        assertNull(vrData.readPassengerModeValue());
    }

    @Test
    public void readsCloseTheirCursorsWithOrWithoutAMatch() {
        vrData.readVirtualWallValue();
        vrData.readPassengerModeValue();
        oemData.readInteractionModeValue();
        // gazeTrigger is a shortened key, so this read finds no match while still opening a
        // cursor.
        rename(SYSTEM, "gazeTriggerType", "gazeTrigger", "2");
        assertNull(oemData.readGazeTriggerModeValue());
        List<Cursor> cursors = new ArrayList<>(StandIns.vrData.cursors);
        cursors.addAll(StandIns.oemData.cursors);
        // One cursor for each of the four reads, including the one with no match.
        assertEquals(4, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aRowNamedWithMoreWordsAfterTheKeyMatches() {
        // A name with extra words after the key still matches, so the lookup is not an exact name
        // comparison.
        rename(SYSTEM, "gazeTriggerType", "gazeTriggerType 2", "2");
        assertEquals("2", oemData.readGazeTriggerModeValue());
    }
}
