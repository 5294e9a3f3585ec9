/*
 * Stores location records in an SQLite database and reads them back for the LocationDAO interface,
 * holding one cached writable handle that every method fetches through dbh() and synchronizes on.
 * Reads turn cursor rows into LocationModel objects through hydrate(), and inserts build their
 * rows from a TSLocation or a JSONObject through the two getContentValues overloads. Several reads
 * set a flag column to 1 on the rows they return, and the unlock methods set it back to 0. Every
 * table name, column name and SQL fragment comes from decrypt(), whose tables are built lazily
 * into the static keyTables cache on first use.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {

    private Context context;
    /**
     * Built in the static initializer, so loading the class already runs decrypt() and builds the
     * static cipher tables.
     */
    private static final String TAG = decrypt(GeofenceDAO$GeofenceDAO.decode(""));

    /**
     * Cached handle; null until the first successful open, and replaced whenever dbh() finds it
     * null or closed.
     */
    private SQLiteDatabase _dbh;

    /**
     * Static cache filled by b5516(): [0] sbox, [1]..[4] the lookup tables t0..t3, [5] the round
     * keys, [6] the starting block words, [7] the stack depth that decrypt() reads its caller
     * from.
     */
    private static Object[] keyTables;

    /**
     * Opens the database at once, so an open failure is logged here rather than at the first
     * query.
     */
    public SQLiteLocationDAO(Context context) {
        this.context = context;
        dbh();
    }

    /**
     * Reopens lazily, so the DAO stays usable after close(). If opening throws
     * SQLiteCantOpenDatabaseException, the error is logged and the stale or null handle is
     * returned. Callers synchronize on the result, so a null handle makes them throw
     * NullPointerException.
     */
    private SQLiteDatabase dbh() {
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseOpener.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    /**
     * Return list of LocationModels
     * @return List of LocationModel
     */
    @Override
    public List<LocationModel> all() {
        // Reads every row, with no where clause or limit, ordered by a decrypted column name
        // followed by the direction string from Settings. Leaves the flag column untouched.
        Cursor c = null;
        List<LocationModel> records = new ArrayList<>();
        SQLiteDatabase db = dbh();
        // Every method synchronizes on the shared handle, so calls from different threads through
        // this DAO run one after another.
        synchronized (db) {
            try {
                c = db.query(
                        false,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")),
                        null,
                        null,   // <-- no where clause
                        null,   // <-- where args
                        null,
                        null,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        null);
                while (c.moveToNext()) {
                    records.add(hydrate(c));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return records;
    }

    /**
     * Reads the rows matched by a decrypted where clause, then sets the flag column to 1 on
     * exactly those rows, all within one synchronized block so no other call through this handle
     * can interleave between the read and the update.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        Cursor c = null;
        List<LocationModel> records = new ArrayList<>();
        SQLiteDatabase db = dbh();
        // limit must be non-null because it is unboxed here. A limit of 50 becomes the string
        // "50", while 0 or any negative value leaves l null, so the query has no LIMIT.
        String l = null;
        if (limit > 0) l = limit.toString();
        synchronized (db) {
            try {
                c = db.query(
                        false,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")),
                        null,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")),
                        null,
                        null,
                        null,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        l);

                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    // Takes the row id from result column 0, which, with all columns selected, is
                    // the table's first column. The update below targets rows by these ids.
                    ids.add(c.getInt(0));
                    records.add(hydrate(c));
                }
                ContentValues values = new ContentValues();
                values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 1);
                // The where clause is a decrypted prefix, the ids joined by a decrypted separator,
                // and a decrypted suffix. For ids 4, 7 and 9 the middle part is "4", "7" and "9"
                // joined by that separator.
                int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.decode("")), values, decrypt(GeofenceDAO$GeofenceDAO.decode("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.decode("")), ids) + decrypt(GeofenceDAO$GeofenceDAO.decode("")), null);
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return records;
    }

    /**
     * Finds, locks, then returns the first LocationModel
     */
    @Override
    @Nullable
    public LocationModel first() {
        // Returns null when the query matches no row, and in that case nothing is updated.
        Cursor c = null;
        LocationModel record = null;
        SQLiteDatabase db = dbh();
        synchronized (db) {
            try {
                c = db.query(
                        false,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")),
                        null,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")),
                        null,
                        null,
                        null,
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        decrypt(GeofenceDAO$GeofenceDAO.decode("")));

                if (c.moveToFirst()) {
                    record = hydrate(c);
                    ContentValues values = new ContentValues();
                    values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 1);
                    // The row is flagged by its numeric id, concatenated straight into the where
                    // clause.
                    int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.decode("")), values, decrypt(GeofenceDAO$GeofenceDAO.decode("")) + record.id, null);
                    TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return record;
    }

    /**
     * Unlocks 1 LocationModel
     * @param model record to unlock
     */
    @Override
    public boolean unlock(LocationModel model) {
        // Binds the id as a where argument and reports success only when exactly one row changed,
        // so an unknown id returns false.
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 0);
            int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.decode("")), values, decrypt(GeofenceDAO$GeofenceDAO.decode("")), new String[]{model.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + model.getUUID()));
            return (rows == 1);
        }
    }

    /**
     * Unlocks list of locations
     * @param models List of locations to unlock
     */
    @Override
    public boolean unlock(List<LocationModel> models) {
        // Collects the ids before taking the lock, so iterating the list does not hold the
        // database monitor.
        SQLiteDatabase db = dbh();
        List<Integer> ids = new ArrayList<>();
        for (LocationModel model : models) {
            ids.add(model.id);
        }
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 0);
        synchronized (db) {
            db.beginTransaction();
            Integer rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.decode("")), values, decrypt(GeofenceDAO$GeofenceDAO.decode("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.decode("")), ids) + decrypt(GeofenceDAO$GeofenceDAO.decode("")), null);
            // Success means the updated row count equals the number of models passed. A shortfall
            // is logged as an error, but the update is still committed.
            boolean ok = (rows == models.size());
            if (ok) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return ok;
        }
    }

    /**
     * Clears the flag on every row, because the where clause is null. Returns true whatever the
     * row count.
     */
    @Override
    public boolean unlock() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 0);
            int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.decode("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    /**
     * Returns false instead of throwing. Any exception, including one from building the values, is
     * logged and turned into false.
     */
    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = dbh();

        try {
            ContentValues values = getContentValues(tsLocation);
            long rowId;
            synchronized (db) {
                db.beginTransaction();
                rowId = db.insert(decrypt(GeofenceDAO$GeofenceDAO.decode("")), null, values);
                // Logged before the insert result is checked, so this line also appears for failed
                // inserts.
                TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // SQLiteDatabase.insert returns -1 on failure. After a successful insert the table is
            // trimmed when the setting is 0 or more: a setting of -1 skips shrink(), and 0 calls
            // shrink(0).
            if (rowId > -1) {
                int maxRecords = Settings.getMaxRecordsToPersist();
                if (maxRecords >= 0) {
                    shrink(maxRecords);
                }
                return true;
            }
            TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rowId));
            return false;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the TSLocation overload, exceptions from the insert are not caught here. Failure is
     * reported as a null return, and success returns the generated UUID.
     */
    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = dbh();

        ContentValues values = getContentValues(json);
        // A fresh random UUID is put under a decrypted key after the JSON values, so it overrides
        // any value getContentValues() stored under the same key.
        String uuid = String.valueOf(UUID.randomUUID());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), uuid);

        long rowId;
        synchronized (db) {
            db.beginTransaction();
            rowId = db.insert(decrypt(GeofenceDAO$GeofenceDAO.decode("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + uuid));
            int maxRecords = Settings.getMaxRecordsToPersist();
            if (maxRecords >= 0) shrink(maxRecords);
            return uuid;
        }
        TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + rowId));
        return null;
    }

    /**
     * Shrinks the location table to maxRecords.
     * @param maxRecords number of records to keep
     */
    public void shrink(int maxRecords) {
        // The retention count is concatenated into the delete clause between two decrypted
        // fragments. For maxRecords 500 the clause reads prefix + "500" + suffix.
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + maxRecords));
            String sql = decrypt(GeofenceDAO$GeofenceDAO.decode("")) + maxRecords + decrypt(GeofenceDAO$GeofenceDAO.decode(""));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.decode("")), sql, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes by a clause built from maxDays in the same way as shrink(). Both run inside a
     * transaction while holding the handle's lock.
     */
    @Override
    public void prune(int maxDays) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + maxDays + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.decode("")), decrypt(GeofenceDAO$GeofenceDAO.decode("")) + maxDays + decrypt(GeofenceDAO$GeofenceDAO.decode("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Destroys a single LocationModel
     */
    @Override
    public boolean destroy(LocationModel record) {
        // Deletes by bound id. Returns true only when exactly one row was removed; otherwise it
        // logs an error with the record's UUID.
        SQLiteDatabase db = dbh();

        synchronized (db) {
            db.beginTransaction();

            int affected = db.delete(decrypt(GeofenceDAO$GeofenceDAO.decode("")), decrypt(GeofenceDAO$GeofenceDAO.decode("")), new String[]{record.id.toString()});

            if (affected == 1) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + record.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + record.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return affected == 1;
        }
    }

    /**
     * Destroys a collection of locations
     */
    @Override
    public void destroyAll(List<LocationModel> records) {
        // LocationModel.destroyed is set on every record only when the deleted count matches the
        // list size. On any mismatch no record is marked, even though some rows may have been
        // deleted.
        SQLiteDatabase db = dbh();

        List<Integer> ids = new ArrayList<>();
        for (LocationModel p : records) {
            ids.add(p.id);
        }

        synchronized (db) {
            db.beginTransaction();
            Integer affected = db.delete(decrypt(GeofenceDAO$GeofenceDAO.decode("")), decrypt(GeofenceDAO$GeofenceDAO.decode("")) + TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.decode("")), ids) + decrypt(GeofenceDAO$GeofenceDAO.decode("")), null);
            if (affected == records.size()) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + affected + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
                for (LocationModel location: records) {
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.decode("")) + affected + decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Clear all records
     */
    @Override
    public boolean clear() {
        // A null where clause deletes every row. The method returns true without checking the
        // count.
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.decode("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Return count of location records
     * @return Number of locations
     */
    @Override
    public int count() {
        // The SQL is a single decrypted string. The first column of the first result row is read
        // as the count.
        SQLiteDatabase db = dbh();
        Cursor c = null;
        String sql = decrypt(GeofenceDAO$GeofenceDAO.decode(""));
        synchronized (db) {
            try {
                c = db.rawQuery(sql, null);
                c.moveToFirst();
                // The value is read before the finally block closes the cursor, so closing does
                // not affect the returned number.
                return c.getInt(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Closes DAO
     */
    @Override
    public void close() {
        // Closes only an open handle. A later call through dbh() opens a new one.
        if (_dbh != null && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            _dbh.close();
        }
    }

    /**
     * Inject cursor data into LocationModel
     * @param c Cursor from database query.
     * @return A LocationModel hydrated from cursor data.
     */
    private LocationModel hydrate(Cursor c) {
        // Columns are looked up by decrypted name, so the result does not depend on column order.
        // The model keeps a reference to this DAO.
        return new LocationModel(
                this,
                c.getInt(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.decode("")))),
                c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.decode("")))),
                c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.decode("")))),
                c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.decode("")))));
    }

    /**
     * Extracts values from a JSONObject representing a location for SQLite.
     */
    private ContentValues getContentValues(JSONObject data) {
        // A JSONException from getString leaves values partly filled. If the field is missing,
        // only the serialized JSON from the first put is present, and the trailing 0 is never
        // stored.
        ContentValues values = new ContentValues();
        try {

            values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), data.toString());
            values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), data.getString(decrypt(GeofenceDAO$GeofenceDAO.decode(""))));
            // New rows start with 0, the same value the unlock methods write.
            values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Extracts data from a TSLocation for SQLite location.
     */
    private ContentValues getContentValues(TSLocation tsLocation) {
        // Stores the rendered JSON, UUID and timestamp of the location, plus a 0 in a fourth
        // column.
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), tsLocation.renderJson().toString());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), tsLocation.getUUID());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), tsLocation.getTimestamp());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.decode("")), 0);
        return values;
    }

    /**
     * Java masks int shift counts to five bits, so << -distance acts as << (32 - distance).
     * Rotating 0x11223344 right by 8 gives 0x00112233 | 0x44000000 = 0x44112233.
     */
    private static final int rotateWordRight(int word, int distance) {
        return word >>> distance | word << -distance;
    }

    /**
     * Replaces each of the word's four bytes with its sbox entry, keeping byte positions. The
     * catch branches are reached only if sbox has fewer than 256 entries.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8
                    | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7F] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    /**
     * Builds the cipher tables and round keys used by decrypt.
     * The name of this method is matched by hash in locateCallerIndex.
     */
    private static final void b5516() {
        // Runs once, from decrypt(), when keyTables is still null. Everything it builds is stored
        // in keyTables at the end.
        int[] powTable = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        // Each entry is the previous value xor-ed with its left shift, plus 283 whenever bit 7 was
        // set. Starting from 1, the table begins 1, 3, 5, 15.
        for (int i = 0; i < 256; i++) {
            powTable[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Index 0 is set directly because the loop below writes only indices taken from powTable.
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                int inverse = powTable[255 - i];
                int k = inverse | inverse << 8;
                // The entry at powTable[i] is built from powTable[255 - i], doubled into 16 bits
                // and xor-ed with four right shifts of itself and 0x63. The cast keeps the low 8
                // bits.
                sbox[powTable[i]] = (byte) (k ^ (k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xFF;
                // s2 is s shifted left with the same 283 correction as powTable. Each k packs s,
                // s2 and their xor into one word.
                int s2 = s << 1 ^ (s >>> 7) * 283;
                int k = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                t0[i] = k;
                // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, because >>> -8 acts as
                // >>> 24.
                t1[i] = k << 8 | k >>> -8;
                t2[i] = k << 16 | k >>> -16;
                t3[i] = k << 24 | k >>> -24;
            }
            int k = 1;
            // Each constant is the previous one shifted left with the 283 correction: 1, 2, 4,
            // ..., 128, then 256 ^ 283 = 27.
            for (int i = 0; i < 30; i++) {
                rcon[i] = k;
                k = k << 1 ^ (k >>> 7) * 283;
            }
        } catch (Exception e) {
        }
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        int keyWords = 4;
        // With 4 key words there are 10 rounds, so rk holds (10 + 1) * 4 = 44 words.
        int rounds = keyWords + 6;
        int[] rk = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            // The 16 key bytes are packed little-endian into the first four round-key words.
            for (int offset = 0; offset < 16; offset += 4) {
                rk[(word >> 2) * 4 + word & 3] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8
                        | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
                word++;
            }
            // total is (rounds + 1) << 2 = 44, since + binds tighter than <<, and (j >> 2) * 4 +
            // (j & 3) is just j. Each new word is the word four back xor-ed with temp.
            int total = rounds + 1 << 2;
            for (int j = keyWords; j < total; j++) {
                int temp = rk[(j - 1 >> 2) * 4 + (j - 1 & 3)];
                // Every fourth word gets rotation, substitution and a round constant, so j = 8
                // uses rcon[1]. The keyWords > 6 branch never runs with keyWords fixed at 4.
                if (j % keyWords == 0) {
                    temp = subWord(sbox, rotateWordRight(temp, 8)) ^ rcon[j / keyWords - 1];
                } else if (keyWords > 6 && j % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                rk[(j >> 2) * 4 + (j & 3)] = rk[(j - keyWords >> 2) * 4 + (j - keyWords & 3)] ^ temp;
            }
        } catch (Exception e) {
        }
        int[] iv = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        // Slot 7 stays null until locateCallerIndex() fills it just below. decrypt() reads it
        // immediately afterwards.
        keyTables = new Object[]{ sbox, t0, t1, t2, t3, rk, iv, null };
        locateCallerIndex();
    }

    /**
     * Stores in keyTables[7] the stack depth used by decrypt to find its caller.
     */
    private static final void locateCallerIndex() {
        // Walks the current stack and hashes each frame's class name followed by its method name,
        // stopping at the first frame whose hash equals targetHash.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int max = stackTrace.length;
            int targetHash = -626920868;
            for (int i = 1; i < max; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A frame that fails to read stores 4, but the loop continues, so a later
                    // match or the final default can overwrite it.
                    keyTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == targetHash) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
            // With no matching frame, the default depth is 3.
            keyTables[7] = 3;
        } catch (Exception t) {
            keyTables[7] = 3;
        }
    }

    /**
     * Transforms each character by xor with a key stream, so the same call both encodes and
     * decodes. Because the stream depends on the class and method found at the stored stack depth,
     * moving a decrypt call into another method, or renaming that method or class, changes what it
     * returns.
     */
    static final String decrypt(String value) {
        // The lazy build has no lock, so concurrent first calls may each run b5516() and replace
        // keyTables.
        if (keyTables == null) b5516();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key stream is seeded with the name of the calling class and method.
        int callerHash = (stackTrace[((Integer) keyTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) keyTables[7]).intValue()].getMethodName()).hashCode();
        // The four block words start as the caller hash xor-ed with the stored starting words.
        // Each generated block is then fed back as the next block.
        int[] iv = (int[]) keyTables[6];
        int block0 = callerHash ^ iv[0];
        int block1 = callerHash ^ iv[1];
        int block2 = callerHash ^ iv[2];
        int block3 = callerHash ^ iv[3];
        int[] rk = (int[]) keyTables[5];
        int[] t0 = (int[]) keyTables[1];
        int[] t1 = (int[]) keyTables[2];
        int[] t2 = (int[]) keyTables[3];
        int[] t3 = (int[]) keyTables[4];
        byte[] sbox = (byte[]) keyTables[0];
        char[] array = value.toCharArray();
        try {
            int length = array.length;
            for (int i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    // Encrypt the running block to get the key stream for the next 8 characters.
                    int x0 = block0 ^ rk[0];
                    int x1 = block1 ^ rk[1];
                    int x2 = block2 ^ rk[2];
                    int x3 = block3 ^ rk[3];
                    int round;
                    // round takes the values 4, 12, 20 and 28, each pass applying two table rounds
                    // with rk[round..round+7]. The loop leaves round at 36.
                    for (round = 4; round < 36; round += 8) {
                        int y0 = t0[x0 & 0xFF] ^ t1[x1 >> 8 & 0xFF] ^ t2[x2 >> 16 & 0xFF] ^ t3[x3 >>> 24] ^ rk[round];
                        int y1 = t0[x1 & 0xFF] ^ t1[x2 >> 8 & 0xFF] ^ t2[x3 >> 16 & 0xFF] ^ t3[x0 >>> 24] ^ rk[round + 1];
                        int y2 = t0[x2 & 0xFF] ^ t1[x3 >> 8 & 0xFF] ^ t2[x0 >> 16 & 0xFF] ^ t3[x1 >>> 24] ^ rk[round + 2];
                        int y3 = t0[x3 & 0xFF] ^ t1[x0 >> 8 & 0xFF] ^ t2[x1 >> 16 & 0xFF] ^ t3[x2 >>> 24] ^ rk[round + 3];
                        x0 = t0[y0 & 0xFF] ^ t1[y1 >> 8 & 0xFF] ^ t2[y2 >> 16 & 0xFF] ^ t3[y3 >>> 24] ^ rk[round + 4];
                        x1 = t0[y1 & 0xFF] ^ t1[y2 >> 8 & 0xFF] ^ t2[y3 >> 16 & 0xFF] ^ t3[y0 >>> 24] ^ rk[round + 5];
                        x2 = t0[y2 & 0xFF] ^ t1[y3 >> 8 & 0xFF] ^ t2[y0 >> 16 & 0xFF] ^ t3[y1 >>> 24] ^ rk[round + 6];
                        x3 = t0[y3 & 0xFF] ^ t1[y0 >> 8 & 0xFF] ^ t2[y1 >> 16 & 0xFF] ^ t3[y2 >>> 24] ^ rk[round + 7];
                    }
                    // A ninth table round uses rk[36..39], and the final substitution-only round
                    // uses rk[40..43], the last four of the 44 words.
                    int y0 = t0[x0 & 0xFF] ^ t1[x1 >> 8 & 0xFF] ^ t2[x2 >> 16 & 0xFF] ^ t3[x3 >>> 24] ^ rk[round];
                    int y1 = t0[x1 & 0xFF] ^ t1[x2 >> 8 & 0xFF] ^ t2[x3 >> 16 & 0xFF] ^ t3[x0 >>> 24] ^ rk[round + 1];
                    int y2 = t0[x2 & 0xFF] ^ t1[x3 >> 8 & 0xFF] ^ t2[x0 >> 16 & 0xFF] ^ t3[x1 >>> 24] ^ rk[round + 2];
                    int y3 = t0[x3 & 0xFF] ^ t1[x0 >> 8 & 0xFF] ^ t2[x1 >> 16 & 0xFF] ^ t3[x2 >>> 24] ^ rk[round + 3];
                    int last = round + 4;
                    block0 = sbox[y0 & 0xFF] & 0xFF ^ (sbox[y1 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[y2 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y3 >>> 24] << 24 ^ rk[last];
                    block1 = sbox[y1 & 0xFF] & 0xFF ^ (sbox[y2 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[y3 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y0 >>> 24] << 24 ^ rk[last + 1];
                    block2 = sbox[y2 & 0xFF] & 0xFF ^ (sbox[y3 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[y0 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y1 >>> 24] << 24 ^ rk[last + 2];
                    block3 = sbox[y3 & 0xFF] & 0xFF ^ (sbox[y0 >> 8 & 0xFF] & 0xFF) << 8
                            ^ (sbox[y1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[y2 >>> 24] << 24 ^ rk[last + 3];
                }
                // Each block yields eight 16-bit values: the high then low half of block0, block1,
                // block2 and block3. For i = 9, i % 8 is 1, so the character is xor-ed with the
                // low 16 bits of block0 from the second generated block.
                switch (i % 8) {
                    case 0:
                        // >> 16 brings the high half down, and the char cast keeps only the low 16
                        // bits.
                        array[i] = (char) (block0 >> 16 ^ array[i]);
                        break;
                    case 1:
                        array[i] = (char) (block0 ^ array[i]);
                        break;
                    case 2:
                        array[i] = (char) (block1 >> 16 ^ array[i]);
                        break;
                    case 3:
                        array[i] = (char) (block1 ^ array[i]);
                        break;
                    case 4:
                        array[i] = (char) (block2 >> 16 ^ array[i]);
                        break;
                    case 5:
                        array[i] = (char) (block2 ^ array[i]);
                        break;
                    case 6:
                        array[i] = (char) (block3 >> 16 ^ array[i]);
                        break;
                    case 7:
                        array[i] = (char) (block3 ^ array[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // On failure the characters decoded so far are returned.
        }
        return new String(array);
    }

}
