package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's settings providers that com.htc.vr.unity reads and writes:
 * {@link VrData} for {@code content://vr_data2} and {@link OemData} for {@code content://oem_data}.
 * Each path is a SQLite table of {@code name}/{@code value} rows, seeded as the device boots. A row
 * is keyed by the first word of its name (a row named "arena_visible 1" answers to
 * "arena_visible"): query and update apply the caller's selection and arguments to that key.
 */
public abstract class SettingsRows extends android.content.ContentProvider {
    private static final String KEY = "substr(name, 1, instr(name || ' ', ' ') - 1)";

    private final Object[][] seed;
    private SQLiteDatabase db;
    /** Each cursor handed out by query, in order. */
    public final List<Cursor> cursors = new ArrayList<>();

    /** {@code seed}: rows of {path, name, value}. */
    SettingsRows(Object[][] seed) {
        this.seed = seed;
    }

    /** The settings of {@code content://vr_data2}: controller role, virtual wall, passenger mode. */
    public static class VrData extends SettingsRows {
        public VrData() {
            super(new Object[][] {
                    {"Role", "role_default", "0"},
                    {"Arena", "arena_visible", 1},
                    {"Arena", "arena_developer", 0}});
        }
    }

    /** The settings of {@code content://oem_data}: interaction mode, gaze trigger type. */
    public static class OemData extends SettingsRows {
        public OemData() {
            // The modes the runtime boots with.
            super(new Object[][] {
                    {"miac_config/system", "interactionMode", String.valueOf(Device.interactionMode)},
                    {"miac_config/system", "gazeTriggerType", String.valueOf(Device.gazeTriggerType)}});
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (Object[] row : seed) {
            String path = (String) row[0];
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(path) + " (name TEXT, value)");
            db.execSQL("CREATE VIEW IF NOT EXISTS " + keys(path) + " AS SELECT rowid AS id, "
                    + KEY + " AS name, name AS fullName, value FROM " + table(path));
            db.execSQL("INSERT INTO " + table(path) + " (name, value) VALUES (?, ?)",
                    new Object[] {row[1], row[2]});
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String path = known(uri);
        if (path == null) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(keys(path));
        builder.setProjectionMap(Map.of("name", "fullName AS name", "value", "value"));
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = known(uri);
        if (path == null) {
            return 0;
        }
        String where = "rowid IN (SELECT id FROM " + keys(path)
                + (selection == null ? "" : " WHERE " + selection) + ")";
        return db.update(table(path), values, where, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("settings rows are only updated");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("settings rows are only updated");
    }

    /** The URI's path, or null when the path holds no settings. */
    private String known(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        for (Object[] row : seed) {
            if (row[0].equals(path)) {
                return path;
            }
        }
        return null;
    }

    private static String table(String path) {
        return "\"" + path.replace('/', '_') + "\"";
    }

    private static String keys(String path) {
        return "\"keys_" + path.replace('/', '_') + "\"";
    }
}
