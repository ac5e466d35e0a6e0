/*
 * Describes the bills table and converts between its rows and Bill objects. parseBill builds a
 * Bill from the JSON in the bill column and then sets id, report id and sync status from their own
 * columns. createValues and Builder go the other way, producing ContentValues with the bill
 * serialized through toString.
 */
package nl.calteria.Declaree.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class BillTable {
    public static final String TABLE = "bills";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_REPORT_ID = "report_id";
    public static final String COLUMN_BILL = "bill";
    public static final String COLUMN_SYNC_STATUS = "sync_status";

    private BillTable() {
    }

    @NonNull
    public static String getCreateTableQuery() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER,"
                + COLUMN_REPORT_ID + " INTEGER, "
                + COLUMN_SYNC_STATUS + " INTEGER, "
                + COLUMN_BILL + " TEXT " + ");";
    }

    @NonNull
    public static String getDropTableQuery() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }

    /**
     * The cursor must sit on a row that includes all four columns, since getColumnIndex gives -1
     * for a missing one. The three column values are set after JSON parsing, so they are what the
     * returned Bill holds for those fields.
     */
    public static Bill parseBill(Cursor cursor) {
        int billIdIndex = cursor.getColumnIndex(COLUMN_ID);
        int billIndex = cursor.getColumnIndex(COLUMN_BILL);
        int reportIdIndex = cursor.getColumnIndex(COLUMN_REPORT_ID);
        int syncStatusIdIndex = cursor.getColumnIndex(COLUMN_SYNC_STATUS);

        String billString = cursor.getString(billIndex);
        Bill bill = JsonConverter.newBillWithReport(billString);
        bill.setReportId(cursor.getLong(reportIdIndex));
        bill.setId(cursor.getLong(billIdIndex));
        bill.setSyncStatus(cursor.getInt(syncStatusIdIndex));

        return bill;
    }

    /**
     * The bill column receives bill.toString(), which parseBill later hands to
     * JsonConverter.newBillWithReport.
     */
    public static ContentValues createValues(Bill bill) {
        return new Builder()
                .setBillId(bill.getId())
                .setReportId(bill.getReportId())
                .setBill(bill.toString())
                .setSyncStatus(bill.getSyncStatus())
                .build();
    }

    /**
     * Each setter puts one column and returns the builder for chaining. build hands back the
     * builder's own ContentValues rather than a copy, so later setter calls still change it.
     */
    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        public Builder setBillId(long id) {
            mValues.put(COLUMN_ID, id);
            return this;
        }

        public Builder setReportId(long reportId) {
            mValues.put(COLUMN_REPORT_ID, reportId);
            return this;
        }

        public Builder setBill(String bill) {
            mValues.put(COLUMN_BILL, bill);
            return this;
        }

        public Builder setSyncStatus(int syncStatus) {
            mValues.put(COLUMN_SYNC_STATUS, syncStatus);
            return this;
        }

        public ContentValues build() {
            return mValues;
        }
    }
}
