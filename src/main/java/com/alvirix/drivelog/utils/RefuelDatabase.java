/*
 * Keeps one vehicle's refuel records in its own SQLite file, in one table of twenty columns.
 * Writes turn a Refuel into ContentValues keyed by column name and then close the database. Reads
 * select the columns in table-definition order and rebuild Refuel objects by column index, so
 * CREATE_TABLE_REFUEL, the projections and the index-based builders must stay in step. The table
 * has no key, so lookups, updates and deletes match rows by comparing the id or date text.
 */
package com.alvirix.drivelog.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvirix.drivelog.model.Refuel;

import java.util.ArrayList;
import java.util.List;

public class RefuelDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name prefix, one database per vehicle
    private static final String DATABASE_NAME = "driver_refuel_";

    // Refuel table name
    private static final String TABLE_REFUEL = "refuel";

    // Refuel Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOTAL_COST = "total_cost";
    private static final String KEY_TOTAL_LITRE = "refuel_manual";
    private static final String KEY_PRICE_PER_LITRE = "price_litre";
    private static final String KEY_FUEL_TYPE = "fuel_type";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_TRACKED_AT = "tracked_at";
    private static final String KEY_RECEIPT = "receipt";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_ODOMETER = "odometer";
    private static final String KEY_FUEL_EFFICIENCY = "fuel_efficiency";
    private static final String KEY_FUEL_EFFICIENCY_METRIC = "fuel_efficiency_metric";
    private static final String KEY_NOTES = "notes";

    /**
     * The vehicle id is appended to the name prefix, so vehicle "42" gets the file
     * driver_refuel_42 and each vehicle's refuels stay apart. SQLiteOpenHelper opens or creates
     * the file only at the first getReadableDatabase or getWritableDatabase call.
     */
    public RefuelDatabase(Context context, String vehicleId) {
        super(context, DATABASE_NAME + vehicleId, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_REFUEL);
    }

    /**
     * Runs when DATABASE_VERSION is raised above a file's stored version. It discards every stored
     * refuel and rebuilds the empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REFUEL);

        // Create tables again
        onCreate(db);
    }

    // To store a single Refuel record to database
    public void addRefuel(Refuel refuel) {
        // Each call inserts a new row. With no primary key or unique constraint, adding a refuel
        // whose id is already stored leaves two rows with that id. Because the database is closed
        // afterwards, the next call opens it again.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, refuel.getId());
        values.put(KEY_USER_ID, refuel.getUserId());
        values.put(KEY_TOTAL_COST, refuel.getCost());
        values.put(KEY_TOTAL_LITRE, refuel.getLitre());
        values.put(KEY_PRICE_PER_LITRE, refuel.getPricePerLitre());
        values.put(KEY_FUEL_TYPE, refuel.getFuel());
        values.put(KEY_ODOMETER, refuel.getOdometer());
        values.put(KEY_LATITUDE, refuel.getLatitude());
        values.put(KEY_LONGITUDE, refuel.getLongitude());
        values.put(KEY_TRACKED_AT, refuel.getTrackedAt());
        values.put(KEY_RECEIPT, refuel.getReceipt());
        values.put(KEY_DATE, refuel.getDate());
        values.put(KEY_TIME, refuel.getTime());
        values.put(KEY_LOCATION, refuel.getLocation());
        values.put(KEY_DISTANCE, refuel.getDistance());
        values.put(KEY_UPDATED_AT, refuel.getUpdatedAt());
        values.put(KEY_CREATED_AT, refuel.getCreatedAt());
        values.put(KEY_FUEL_EFFICIENCY, refuel.getFuelEfficiency());
        values.put(KEY_FUEL_EFFICIENCY_METRIC, refuel.getFuelEfficiencyMetric());
        values.put(KEY_NOTES, refuel.getNotes());

        // Insert Row
        db.insert(TABLE_REFUEL, null, values);
        db.close(); // Closing database connection
    }

    // Retrieve single row based on refuel ID
    public Refuel getRefuelById(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection follows the table order. Index 0 is id, 2 total_cost, 3 refuel_manual, 5
        // odometer, 6 fuel_type, 7 and 8 latitude and longitude, 9 tracked_at, 12 location, 13
        // date, 14 time and 15 receipt.
        Cursor cursor = db.query(TABLE_REFUEL, new String[] { KEY_ID, KEY_USER_ID, KEY_TOTAL_COST,
                        KEY_TOTAL_LITRE, KEY_PRICE_PER_LITRE, KEY_ODOMETER, KEY_FUEL_TYPE, KEY_LATITUDE,
                        KEY_LONGITUDE, KEY_TRACKED_AT, KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION,
                        KEY_DATE, KEY_TIME, KEY_RECEIPT, KEY_DISTANCE, KEY_FUEL_EFFICIENCY,
                        KEY_FUEL_EFFICIENCY_METRIC, KEY_NOTES}, KEY_ID + "=?",
                new String[] { id }, null, null, null, null);
        // query() returns a cursor even when nothing matches; then there is no refuel to build.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Build a refuel object
        assert cursor != null;
        // The moveToFirst in the check above has already put the cursor on the first match; with
        // duplicate ids, whichever row SQLite returns first is used. The constructor gets id,
        // date, time, location, cost, the refuel_manual column, odometer, fuel type, latitude,
        // longitude, receipt and tracked_at, in that order. Cost is read as text, so a stored 45.5
        // comes back as "45.5" and parses; a null cost makes Double.parseDouble throw.
        Refuel refuel = new Refuel(cursor.getString(0),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(12),
                Double.parseDouble(cursor.getString(2)),
                cursor.getString(3),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getDouble(7),
                cursor.getDouble(8),
                cursor.getString(15),
                cursor.getString(9));

        cursor.close();
        return refuel;

    }

    /**
     * Exact match on the stored date text. It returns null when no row has that date, and
     * otherwise the first matching row even if several refuels share that date.
     */
    public Refuel getRefuelByDate(String date) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_REFUEL, new String[] { KEY_ID, KEY_USER_ID, KEY_TOTAL_COST,
                        KEY_TOTAL_LITRE, KEY_PRICE_PER_LITRE, KEY_ODOMETER, KEY_FUEL_TYPE, KEY_LATITUDE,
                        KEY_LONGITUDE, KEY_TRACKED_AT, KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION,
                        KEY_DATE, KEY_TIME, KEY_RECEIPT, KEY_DISTANCE, KEY_FUEL_EFFICIENCY,
                        KEY_FUEL_EFFICIENCY_METRIC, KEY_NOTES}, KEY_DATE + "=?",
                new String[] { date }, null, null, null, null);
        // Empty results are handled the same way as in getRefuelById.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Build a refuel object
        assert cursor != null;
        // Here latitude and longitude are also read as text and parsed, so a row with a null
        // coordinate throws.
        Refuel refuel = new Refuel(cursor.getString(0),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(12),
                Double.parseDouble(cursor.getString(2)),
                cursor.getString(3),
                cursor.getString(5),
                cursor.getString(6),
                Double.parseDouble(cursor.getString(7)),
                Double.parseDouble(cursor.getString(8)),
                cursor.getString(15),
                cursor.getString(9));

        cursor.close();
        return refuel;

    }

    // Retrieve list of refuel based on refuel date
    public List<Refuel> getRefuelListByDate(String date) {
        List<Refuel> refuels = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Substring match: the date is wrapped in % wildcards, so a partial value matches every
        // stored date that contains it. Any % or _ inside the argument also acts as a wildcard,
        // and SQLite's LIKE ignores case for ASCII letters.
        Cursor cursor = db.query(TABLE_REFUEL, new String[] {KEY_ID, KEY_USER_ID, KEY_TOTAL_COST,
                KEY_TOTAL_LITRE, KEY_PRICE_PER_LITRE, KEY_ODOMETER, KEY_FUEL_TYPE, KEY_LATITUDE,
                KEY_LONGITUDE, KEY_TRACKED_AT, KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION,
                KEY_DATE, KEY_TIME, KEY_RECEIPT, KEY_DISTANCE, KEY_FUEL_EFFICIENCY,
                KEY_FUEL_EFFICIENCY_METRIC, KEY_NOTES}, KEY_DATE + " LIKE ? ",
                new String[] { "%" + date + "%" }, null, null, null, null);

        // moveToFirst is false on an empty result, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                Refuel refuel = new Refuel(cursor.getString(0),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getString(12),
                        Double.parseDouble(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6),
                        Double.parseDouble(cursor.getString(7)),
                        Double.parseDouble(cursor.getString(8)),
                        cursor.getString(15),
                        cursor.getString(9));
                refuels.add(refuel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return refuels;

    }

    // Retrieve list of refuels
    public List<Refuel> getRefuelList() {
        List<Refuel> refuels = new ArrayList<>();

        // SELECT * returns columns in CREATE_TABLE_REFUEL order, which is the order of the
        // explicit projections, so the same indices apply. Reordering the table definition would
        // shift them.
        String selectQuery = "SELECT  * FROM " + TABLE_REFUEL;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Loop through result
        if (cursor.moveToFirst()) {
            do {
                Refuel refuel = new Refuel(cursor.getString(0),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getString(12),
                        Double.parseDouble(cursor.getString(2)),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6),
                        Double.parseDouble(cursor.getString(7)),
                        Double.parseDouble(cursor.getString(8)),
                        cursor.getString(15),
                        cursor.getString(9));
                // Adding refuel to list
                refuels.add(refuel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Return refuel list
        return refuels;
    }

    // Getting number of refuel saved
    public int getRefuelCount() {
        // Counts by loading every row and taking the cursor's size, so an empty table gives 0.
        String countQuery = "SELECT  * FROM " + TABLE_REFUEL;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }


    // Updating single refuel
    public void updateRefuel(Refuel refuel) {
        // Rewrites every column, id included, of each row whose id matches. If no row matches,
        // nothing is written, because update never inserts a missing row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, refuel.getId());
        values.put(KEY_USER_ID, refuel.getUserId());
        values.put(KEY_TOTAL_COST, refuel.getCost());
        values.put(KEY_TOTAL_LITRE, refuel.getLitre());
        values.put(KEY_PRICE_PER_LITRE, refuel.getPricePerLitre());
        values.put(KEY_FUEL_TYPE, refuel.getFuel());
        values.put(KEY_ODOMETER, refuel.getOdometer());
        values.put(KEY_LATITUDE, refuel.getLatitude());
        values.put(KEY_LONGITUDE, refuel.getLongitude());
        values.put(KEY_TRACKED_AT, refuel.getTrackedAt());
        values.put(KEY_RECEIPT, refuel.getReceipt());
        values.put(KEY_DATE, refuel.getDate());
        values.put(KEY_TIME, refuel.getTime());
        values.put(KEY_LOCATION, refuel.getLocation());
        values.put(KEY_DISTANCE, refuel.getDistance());
        values.put(KEY_UPDATED_AT, refuel.getUpdatedAt());
        values.put(KEY_CREATED_AT, refuel.getCreatedAt());
        values.put(KEY_FUEL_EFFICIENCY, refuel.getFuelEfficiency());
        values.put(KEY_FUEL_EFFICIENCY_METRIC, refuel.getFuelEfficiencyMetric());
        values.put(KEY_NOTES, refuel.getNotes());

        // Update Row
        db.update(TABLE_REFUEL, values, KEY_ID + " = ?",
                new String[] {String.valueOf(refuel.getId())});
        db.close(); // Closing database connection
    }

    // Deleting single refuel
    public void deleteRefuel(Refuel refuel) {
        // Removes every row with this id, so duplicates left by addRefuel go together.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_REFUEL, KEY_ID + " = ?",
                new String[]{refuel.getId()});
        db.close();
    }

    // Delete all refuels
    public void deleteAll() {
        // Empties the table but keeps it, so later inserts need no schema work.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_REFUEL);
        db.close();
    }

    /**
     * Column order here fixes the indices that getRefuelList reads through SELECT *. total_cost,
     * latitude and longitude are declared DOUBLE, which gives them numeric affinity in SQLite; the
     * other columns are TEXT.
     */
    private static final String CREATE_TABLE_REFUEL = "CREATE TABLE " + TABLE_REFUEL + "("
            + KEY_ID + " TEXT,"
            + KEY_USER_ID + " TEXT,"
            + KEY_TOTAL_COST + " DOUBLE,"
            + KEY_TOTAL_LITRE + " TEXT,"
            + KEY_PRICE_PER_LITRE + " TEXT,"
            + KEY_ODOMETER + " TEXT,"
            + KEY_FUEL_TYPE + " TEXT,"
            + KEY_LATITUDE + " DOUBLE,"
            + KEY_LONGITUDE + " DOUBLE,"
            + KEY_TRACKED_AT + " TEXT,"
            + KEY_CREATED_AT + " TEXT,"
            + KEY_UPDATED_AT + " TEXT,"
            + KEY_LOCATION + " TEXT,"
            + KEY_DATE + " TEXT,"
            + KEY_TIME + " TEXT,"
            + KEY_RECEIPT + " TEXT,"
            + KEY_DISTANCE + " TEXT,"
            + KEY_FUEL_EFFICIENCY + " TEXT,"
            + KEY_FUEL_EFFICIENCY_METRIC + " TEXT,"
            + KEY_NOTES + " TEXT" + ")";
}
