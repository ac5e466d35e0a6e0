/*
 * Keeps saved locations in the locations table, matched by address rather than by id. saveOrUpdate
 * builds the column values once, checks whether the address already has a row, and then updates or
 * inserts through the shared Database instance before closing it. getAllSortedByDate reads every
 * row back, newest date first.
 */
package nl.calteria.Declaree.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.table.LocationTable;
import nl.calteria.Declaree.model.data.bill.Location;

public class LocationDAO {

    private LocationDAO() {
    }

    public static void deleteAll(Database db) {
        db.delete("locations", null, null);
    }

    public static void saveOrUpdate(Location location) {
        Database db = Database.getInstance();
        LocationTable.Builder builder = new LocationTable.Builder();
        // Only a positive id is written; for zero or a negative id the id column is left out of
        // the values.
        if (location.getId() > 0) {
            builder.setId(location.getId());
        }
        builder.setCity(location.getCity())
                .setAddress(location.getAddress())
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .setLabel(location.getLabel())
                .setQuery(location.getQuery())
                .setOrder(location.getOrder())
                .setDate(location.getDate());

        // An address already stored is updated in place, so saving the same address twice does not
        // add a second row, and that row takes the new label, coordinates, order and date.
        if (isLocationSaved(db, location.getAddress())) {
            update(db, location, builder.build());
        } else {
            db.insert("locations", null, builder.build());
        }
        db.close();
    }

    /**
     * Matches on address, so every row sharing that address receives the same values.
     */
    private static void update(Database db, Location location, ContentValues cv) {
        String where = "address=?";
        String[] whereArgs = new String[]{location.getAddress()};
        db.update("locations", cv, where, whereArgs);
    }

    public static List<Location> getAllSortedByDate() {
        Database db = Database.getInstance();
        List<Location> locations = new ArrayList<>();

        String where = null;
        String[] whereArgs = null;
        String orderBy = "date DESC";
        // date DESC puts the most recent date first, and the isAfterLast loop leaves the list
        // empty for an empty table.
        Cursor cursor = db.query("locations", null, where, whereArgs, null, null, orderBy);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Location location = LocationTable.parseLocation(cursor);
            locations.add(location);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return locations;
    }

    private static boolean isLocationSaved(Database db, String address) {
        boolean isSaved = false;
        String where = "address=?";
        String[] whereArgs = new String[]{address};

        Cursor cursor = db.query("locations", null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            isSaved = true;
        }
        cursor.close();
        return isSaved;
    }
}
