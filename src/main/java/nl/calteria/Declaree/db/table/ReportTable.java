/*
 * Describes the reports table and turns its rows into Report objects. parseReport builds the
 * Report from the JSON in the report column, then sets id, status and sync status from their own
 * columns. Builder assembles ContentValues for the same four columns.
 */
package nl.calteria.Declaree.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class ReportTable {
    public static final String TABLE = "reports";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REPORT = "report";
    public static final String COLUMN_SYNC_STATUS = "sync_status";

    private ReportTable() {
    }

    @NonNull
    public static String getCreateTableQuery() {
        // Same four columns that MigrationFrom13To14 creates inline; id has no uniqueness
        // constraint here either.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER, "
                + COLUMN_STATUS + " INTEGER, "
                + COLUMN_SYNC_STATUS + " INTEGER, "
                + COLUMN_REPORT + " TEXT " + ");";
    }

    @NonNull
    public static String getDropTableQuery() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }

    /**
     * The cursor must sit on a row containing all four columns, since getColumnIndex gives -1 for
     * a missing one. The three column values are set after JSON parsing, so they are what the
     * returned Report holds.
     */
    public static Report parseReport(Cursor cursor){
        int idIndex = cursor.getColumnIndex(COLUMN_ID);
        int statusIndex = cursor.getColumnIndex(COLUMN_STATUS);
        int reportIndex = cursor.getColumnIndex(COLUMN_REPORT);
        int syncStatusIdIndex = cursor.getColumnIndex(COLUMN_SYNC_STATUS);

        String reportString = cursor.getString(reportIndex);
        Report report = JsonConverter.newReport(reportString);
        report.setId(cursor.getLong(idIndex));
        report.setStatus(cursor.getInt(statusIndex));
        report.setSyncStatus(cursor.getInt(syncStatusIdIndex));

        return report;
    }

    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }
        /**
         * Writes the id column.
         */
        public Builder setReportId(long id){
            mValues.put(COLUMN_ID, id);
            return this;
        }

        public Builder setStatus(int status){
            mValues.put(COLUMN_STATUS, status);
            return this;
        }

        public Builder setReport(String report){
            mValues.put(COLUMN_REPORT, report);
            return this;
        }

        public Builder setSyncStatus(int syncStatus) {
            mValues.put(COLUMN_SYNC_STATUS, syncStatus);
            return this;
        }

        /**
         * Returns the builder's own ContentValues, so setters called after build still change it.
         */
        public ContentValues build() {
            return mValues;
        }
    }
}
