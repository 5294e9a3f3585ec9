/*
 * Opens one shared SQLite database with two tables, named by LOCATION_TABLE and GEOFENCE_TABLE,
 * and keeps its schema at version 4. SQLiteOpenHelper calls onCreate for a new database, onUpgrade
 * when the stored version is lower and onDowngrade when it is higher. Every table name and SQL
 * statement is a constant fixed when the class loads, read through SQLiteLocationDAO.decrypt.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseOpener extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each increase
     * needs a matching case in the switch below.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String LOCATION_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    public static final String GEOFENCE_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));

    private static final String CREATE_LOCATION_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String CREATE_GEOFENCE_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String CREATE_INDEX = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String MIGRATE_V1_TO_V2 = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String MIGRATE_V2_TO_V3 = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String MIGRATE_V3_TO_V4 = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));

    private static final String DROP_LOCATION_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));
    private static final String DROP_GEOFENCE_TABLE = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""));

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check in getInstance also
     * sees the fully built object.
     */
    private static volatile LocationDatabaseOpener instance = null;

    /**
     * The fast path reads without locking, so only early callers reach createInstance, which
     * checks again under the class lock so that just one instance is built.
     */
    public static LocationDatabaseOpener getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseOpener createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseOpener(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so that instances come only through getInstance.
     */
    private LocationDatabaseOpener(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_GEOFENCE_TABLE);

        TSLog.logger.debug(CREATE_LOCATION_TABLE);
        TSLog.logger.debug(CREATE_GEOFENCE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode("")), SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""))+oldVersion+ SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode(""))+newVersion);
        // Migrations fall through so that every step after the old version is applied.
        switch(oldVersion) {
            // For example, a database at version 2 skips this step and runs the 2-to-3 and 3-to-4
            // steps. This step is not caught, so its failure stops the upgrade, while the later
            // steps log their SQLiteException and go on.
            case 1:
                db.execSQL(MIGRATE_V1_TO_V2);
            case 2:
                try {
                    db.execSQL(MIGRATE_V2_TO_V3);
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode("")), SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode("")) +e.getMessage());
                }
            case 3:
                try {
                    db.execSQL(MIGRATE_V3_TO_V4);
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode("")), SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.decode("")) +e.getMessage());
                }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping both tables loses all their stored rows before onCreate builds the current
        // schema again.
        db.execSQL(DROP_LOCATION_TABLE);
        db.execSQL(DROP_GEOFENCE_TABLE);
        onCreate(db);
    }
}
