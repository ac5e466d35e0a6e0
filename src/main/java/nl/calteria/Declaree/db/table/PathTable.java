/*
 * Describes the path table, whose rows link a path string to a bill id, and converts rows to Path
 * objects and back. The table also has an is_uploaded_with_error column that neither parsePath nor
 * Builder touches.
 */
package nl.calteria.Declaree.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.model.data.Path;

public class PathTable {
    public static final String TABLE = "path";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_BILL_ID = "bill_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_IS_UPLOADED_WITH_ERROR = "is_uploaded_with_error";

    private PathTable() {
    }

    @NonNull
    public static String getCreateTableQuery() {
        // AUTOINCREMENT ids are not reused within this table, which is why MigrationFrom8To10
        // passes ids explicitly when it copies rows back.
        return "CREATE TABLE IF NOT EXISTS " + TABLE+ " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_BILL_ID + " INTEGER,"
                + COLUMN_PATH + " TEXT,"
                + COLUMN_IS_UPLOADED_WITH_ERROR + " INTEGER " + ");";
    }

    @NonNull
    public static String getDropTableQuery() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }

    /**
     * Reads id, bill_id and path from the cursor's current row, which must include those three
     * columns.
     */
    public static Path parsePath(Cursor cursor){
        Path path = new Path();

        int idIndex = cursor.getColumnIndex(COLUMN_ID);
        int billIdIndex = cursor.getColumnIndex(COLUMN_BILL_ID);
        int pathIndex = cursor.getColumnIndex(COLUMN_PATH);

        path.setId(cursor.getLong(idIndex));
        path.setBillId(cursor.getLong(billIdIndex));
        path.setPath(cursor.getString(pathIndex));

        return path;
    }

    /**
     * Builds ContentValues for id, bill_id and path only. Leaving out setId lets SQLite choose the
     * id on insert, and build returns the builder's own instance.
     */
    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        public Builder setId(long id) {
            mValues.put(COLUMN_ID, id);
            return this;
        }

        public Builder setBillId(long billId) {
            mValues.put(COLUMN_BILL_ID, billId);
            return this;
        }

        public Builder setPath(String path) {
            mValues.put(COLUMN_PATH, path);
            return this;
        }

        public ContentValues build() {
            return mValues;
        }
    }
}
