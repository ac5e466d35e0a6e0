/*
 * Describes the locations table and converts its rows to Location objects and back. A row holds a
 * location's city, address, coordinates, label, query, ordering and date, with id as INTEGER
 * PRIMARY KEY. parseLocation reads all nine columns from the cursor's current row. Builder
 * collects whichever of them are set into ContentValues, and its output has only those keys.
 */
package nl.calteria.Declaree.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.model.data.bill.Location;

public class LocationTable {
    public static final String TABLE = "locations";
    public static final String COLUMN_ID = "id";
    /**
     * Named location_order rather than order, which is an SQL keyword.
     */
    public static final String COLUMN_ORDER = "location_order";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_QUERY = "query";
    /**
     * An INTEGER column, written and read as a long.
     */
    public static final String COLUMN_DATE = "date";

    private LocationTable() {
    }

    @NonNull
    public static String getCreateTableQuery() {
        // INTEGER PRIMARY KEY makes id an alias of SQLite's rowid: a row inserted without an id
        // gets one assigned, and two rows can't share an id.
        return "CREATE TABLE IF NOT EXISTS " + TABLE+ " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_CITY + " TEXT, "
                + COLUMN_ADDRESS + " TEXT, "
                + COLUMN_LATITUDE + " REAL, "
                + COLUMN_LONGITUDE + " REAL, "
                + COLUMN_LABEL + " TEXT, "
                + COLUMN_QUERY + " TEXT, "
                + COLUMN_ORDER + " INTEGER, "
                + COLUMN_DATE + " INTEGER "+ ");";
    }

    @NonNull
    public static String getDropTableQuery() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }

    /**
     * Needs a cursor on a row that holds all nine columns, since getColumnIndex gives -1 for a
     * missing one. SQL NULL comes back as a null string or a zero number, so a row stored without
     * coordinates reads as latitude 0.0 and longitude 0.0.
     */
    public static Location parseLocation(Cursor cursor){
        int idIndex = cursor.getColumnIndex(COLUMN_ID);
        int cityIndex = cursor.getColumnIndex(COLUMN_CITY);
        int addressIndex = cursor.getColumnIndex(COLUMN_ADDRESS);
        int latitudeIndex = cursor.getColumnIndex(COLUMN_LATITUDE);
        int longitudeIndex = cursor.getColumnIndex(COLUMN_LONGITUDE);
        int labelIndex = cursor.getColumnIndex(COLUMN_LABEL);
        int queryIndex = cursor.getColumnIndex(COLUMN_QUERY);
        int orderIndex = cursor.getColumnIndex(COLUMN_ORDER);
        int dateIndex = cursor.getColumnIndex(COLUMN_DATE);

        Location location = new Location();
        location.setId(cursor.getInt(idIndex));
        location.setCity(cursor.getString(cityIndex));
        location.setAddress(cursor.getString(addressIndex));
        location.setLatitude(cursor.getDouble(latitudeIndex));
        location.setLongitude(cursor.getDouble(longitudeIndex));
        location.setLabel(cursor.getString(labelIndex));
        location.setQuery(cursor.getString(queryIndex));
        location.setOrder(cursor.getInt(orderIndex));
        location.setDate(cursor.getLong(dateIndex));

        return location;
    }

    /**
     * Only the columns whose setters are called appear in the built values, so an update built
     * without setLatitude leaves that column as it was. build returns the builder's own instance,
     * not a copy.
     */
    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        /**
         * Setting an id makes the insert use it instead of a rowid chosen by SQLite.
         */
        public Builder setId(long id){
            mValues.put(COLUMN_ID, id);
            return this;
        }

        public Builder setCity(String city){
            mValues.put(COLUMN_CITY, city);
            return this;
        }

        public Builder setAddress(String address){
            mValues.put(COLUMN_ADDRESS, address);
            return this;
        }

        public Builder setLatitude(double latitude){
            mValues.put(COLUMN_LATITUDE, latitude);
            return this;
        }

        public Builder setLongitude(double longitude){
            mValues.put(COLUMN_LONGITUDE, longitude);
            return this;
        }

        public Builder setLabel(String label){
            mValues.put(COLUMN_LABEL, label);
            return this;
        }

        public Builder setQuery(String query){
            mValues.put(COLUMN_QUERY, query);
            return this;
        }

        public Builder setOrder(int order){
            mValues.put(COLUMN_ORDER, order);
            return this;
        }

        public Builder setDate(long date){
            mValues.put(COLUMN_DATE, date);
            return this;
        }

        public ContentValues build() {
            return mValues;
        }
    }
}
