/*
 * Stores driver reports in a per-vehicle SQLite database with a single report table, using
 * Android's SQLiteOpenHelper to create it on first open and recreate it on a version change.
 * Writes turn a Report into ContentValues, and reads turn cursor rows back into Report objects by
 * column position. The pictures array is joined into one TEXT column with a separator string and
 * split again on read. Reports are keyed by their text id, but the table has no uniqueness
 * constraint, so updates and deletes act on every row that shares that id.
 */
package com.alvirix.drivelog.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvirix.drivelog.model.Report;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "driver_report_";

    // Table names
    private static final String TABLE_REPORT = "report";

    // Report Table - column names
    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_PICTURES = "pictures";

    // Report table create statement
    private static final String CREATE_TABLE_REPORT = "CREATE TABLE "
            + TABLE_REPORT + "("
            + KEY_ID + " TEXT,"
            + KEY_MESSAGE + " TEXT,"
            + KEY_PRIORITY + " INTEGER,"
            + KEY_LATITUDE + " DOUBLE,"
            + KEY_LONGITUDE + " DOUBLE,"
            + KEY_CREATED_AT + " TEXT,"
            + KEY_UPDATED_AT + " TEXT,"
            + KEY_LOCATION + " TEXT,"
            + KEY_DATE + " TEXT,"
            + KEY_TIME + " TEXT,"
            + KEY_PICTURES + " TEXT" + ")";

    /**
     * Joins picture entries into the single pictures column. An entry that itself contains this
     * text is split into extra entries when read back.
     */
    private String strSeparator = "__,__";

    public ReportDatabase( Context context, String vehicleId ) {
        // Each vehicle id gets its own database file. For example, vehicle id "42" opens
        // "driver_report_42", so reports from different vehicles never share a table.
        super( context, DATABASE_NAME + vehicleId, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // Runs only when the database file does not exist yet, which happens on the first
        // getReadableDatabase or getWritableDatabase call.
        db.execSQL( CREATE_TABLE_REPORT );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // on upgrade drop older tables
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_REPORT );

        // Raising DATABASE_VERSION drops the table and every stored report before the empty table
        // is recreated.
        onCreate( db) ;
    }

    /**
     * Store Report Item
     */
    public void addReport( Report report ) {
        // Opening the database for writing creates the file and table through onCreate if they do
        // not exist yet.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put( KEY_ID, report.getId() );
        values.put( KEY_MESSAGE, report.getMessage() );
        values.put( KEY_PRIORITY, report.getPriority() );
        values.put( KEY_LATITUDE, report.getLatitude() );
        values.put( KEY_LONGITUDE, report.getLongitude() );
        // The pictures array is read for its length, so it must not be null. For example,
        // {"a.jpg","b.jpg"} is stored as "a.jpg__,__b.jpg".
        values.put( KEY_PICTURES, convertArrayToString(report.getPictures()));
        values.put( KEY_DATE, report.getDate() );
        values.put( KEY_TIME, report.getTime() );
        values.put( KEY_LOCATION, report.getLocation() );
        values.put( KEY_UPDATED_AT, report.getUpdatedAt() );
        values.put( KEY_CREATED_AT, report.getCreatedAt() );

        // insert row
        db.insert( TABLE_REPORT, null, values );
        // Closing here means the next call on this helper reopens the database.
        db.close();
    }

    /**
     * Retrieve single item by id
     */
    public Report getReportById( String id ) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Matches the id exactly. If several rows share the id, only the first row the cursor
        // returns is used.
        Cursor cursor = db.query( TABLE_REPORT, new String[] {
                KEY_ID, KEY_MESSAGE, KEY_PRIORITY, KEY_LATITUDE, KEY_LONGITUDE,
                KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION, KEY_DATE, KEY_TIME, KEY_PICTURES }, KEY_ID + "=?",
                new String[]{ id }, null, null, null, null );
        // The query returns an empty cursor rather than null when nothing matches, and moveToFirst
        // then returns false: there is no report.
        if( cursor != null && !cursor.moveToFirst() ) {
            cursor.close();
            return null;
        }

        assert cursor != null;
        // Column indexes follow the projection order above: 0 id, 1 message, 2 priority, 3
        // latitude, 4 longitude, 5 created_at, 6 updated_at, 7 location, 8 date, 9 time, 10
        // pictures. A null priority makes the parse throw.
        Report report = new Report( cursor.getString( 0 ), cursor.getString( 8 ), cursor.getString( 9 ),
                Integer.parseInt( cursor.getString( 2 ) ), cursor.getString( 1 ), cursor.getString( 7 ),
                cursor.getDouble( 3 ), cursor.getDouble( 4 ),
                convertStringToArray( cursor.getString( 10 ) ), cursor.getString( 5 ) );
        // The cursor is closed before returning, but the Report built from it stays valid.
        cursor.close();
        return report;
    }

    /**
     * Retrieve single item by date
     */
    public Report getReportByDate( String date ) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Matches the date text exactly. With no ORDER BY, SQLite decides which row comes first
        // when several reports share a date.
        Cursor cursor = db.query( TABLE_REPORT, new String[] {
                KEY_ID, KEY_MESSAGE, KEY_PRIORITY, KEY_LATITUDE, KEY_LONGITUDE,
                KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION, KEY_DATE, KEY_TIME, KEY_PICTURES }, KEY_DATE + "=?",
                new String[]{ date }, null, null, null, null );
        if( cursor != null && !cursor.moveToFirst() ) {
            cursor.close();
            return null;
        }

        assert cursor != null;
        // Unlike getReportById, latitude and longitude are read as text and parsed, so a null
        // stored coordinate makes parseDouble throw.
        Report report = new Report( cursor.getString( 0 ), cursor.getString( 8 ), cursor.getString( 9 ),
                Integer.parseInt( cursor.getString( 2 ) ), cursor.getString( 1 ), cursor.getString( 7 ),
                Double.parseDouble( cursor.getString( 3 ) ), Double.parseDouble( cursor.getString( 4 ) ),
                convertStringToArray( cursor.getString( 10 ) ), cursor.getString( 5 ) );
        cursor.close();
        return report;
    }

    /**
     * Retrieve all items whose date contains the given date
     */
    public List<Report> getReportListByDate( String date ) {
        List<Report> reports = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // The date is wrapped in % wildcards, so this is a substring match. For example, "2020-01"
        // also matches a stored "2020-01-15", and any % or _ in the argument acts as a wildcard as
        // well.
        Cursor cursor = db.query( TABLE_REPORT, new String[] {
                KEY_ID, KEY_MESSAGE, KEY_PRIORITY, KEY_LATITUDE, KEY_LONGITUDE,
                KEY_CREATED_AT, KEY_UPDATED_AT, KEY_LOCATION, KEY_DATE, KEY_TIME, KEY_PICTURES }, KEY_DATE + " LIKE ? ",
                new String[]{ "%" + date + "%" }, null, null, null, null);

        // When nothing matches, moveToFirst returns false and an empty list is returned, never
        // null.
        if( cursor.moveToFirst() ){
            do{
                Report report = new Report( cursor.getString( 0 ), cursor.getString( 8 ), cursor.getString( 9 ),
                        Integer.parseInt( cursor.getString( 2 ) ), cursor.getString( 1 ), cursor.getString( 7 ),
                        Double.parseDouble( cursor.getString( 3 ) ), Double.parseDouble( cursor.getString( 4 ) ),
                        convertStringToArray( cursor.getString( 10 ) ), cursor.getString( 5 ) );
                reports.add( report );
            } while( cursor.moveToNext() );
        }

        cursor.close();
        return reports;
    }

    /**
     * Retrieve all items
     **/
    public List<Report> getReportList() {
        List<Report> reports = new ArrayList<>();

        // SELECT * returns columns in CREATE TABLE order, which is the same order as the explicit
        // projections elsewhere, so indexes 0 to 10 mean the same columns here.
        String selectQuery = "SELECT  * FROM " + TABLE_REPORT;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery( selectQuery, null );
        if( cursor.moveToFirst() ){
            do{
                Report report = new Report( cursor.getString( 0 ), cursor.getString( 8 ), cursor.getString( 9 ),
                        Integer.parseInt( cursor.getString( 2 ) ), cursor.getString( 1 ), cursor.getString( 7 ),
                        Double.parseDouble( cursor.getString( 3 ) ), Double.parseDouble( cursor.getString( 4 ) ),
                        convertStringToArray( cursor.getString( 10 ) ), cursor.getString( 5 ) );
                reports.add( report );
            } while( cursor.moveToNext() );
        }
        cursor.close();
        return reports;
    }

    /**
     * Retrieve item count
     */
    public int getReportCount() {
        String countQuery = "SELECT  * FROM " + TABLE_REPORT;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery( countQuery, null );
        // The count comes from loading every row and asking the cursor for its size, not from
        // SELECT COUNT.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Update single item
     */
    public void updateReport( Report report ) {
        // Every column is rewritten, including id. If no row has this id, nothing is changed and
        // no row is inserted.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( KEY_ID, report.getId() );
        values.put( KEY_MESSAGE, report.getMessage() );
        values.put( KEY_PRIORITY, report.getPriority() );
        values.put( KEY_LATITUDE, report.getLatitude() );
        values.put( KEY_LONGITUDE, report.getLongitude() );
        values.put( KEY_PICTURES, convertArrayToString(report.getPictures()));
        values.put( KEY_DATE, report.getDate() );
        values.put( KEY_TIME, report.getTime() );
        values.put( KEY_LOCATION, report.getLocation() );
        values.put( KEY_UPDATED_AT, report.getUpdatedAt() );
        values.put( KEY_CREATED_AT, report.getCreatedAt() );
        // updating row
        db.update( TABLE_REPORT, values, KEY_ID + " = ?", new String[]{ String.valueOf( report.getId() ) } );
        db.close();
    }

    private String convertArrayToString( String[] array ){
        String str = "";
        // Builds the string by repeated concatenation, adding the separator between entries only,
        // never after the last one. An empty array gives "".
        for (int i = 0; i<array.length; i++) {
            str = str + array[i];

            if (i<array.length-1) {
                str = str + strSeparator;
            }
        }
        return str;
    }

    private String[] convertStringToArray( String str ){
        // split takes a regular expression, and this separator holds no special characters.
        // Trailing empty entries are kept, and "" (an empty array) becomes an empty array.
        return str.isEmpty() ? new String[0] : str.split(strSeparator, -1);
    }

    /**
     * Delete single item
     */
    public void deleteReport( Report report ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose id equals the report's id, not just one.
        db.delete( TABLE_REPORT, KEY_ID + " = ?", new String[]{ report.getId() } );
        db.close();
    }

    /**
     * Delete All item
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows but keeps the table, so later inserts need no onCreate.
        db.execSQL( "DELETE FROM " + TABLE_REPORT );
        db.close();
    }

}
