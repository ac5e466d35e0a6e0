/*
 * Upgrades the schema from version 13 to 14. It gives the bills and reports tables a sync_status
 * column and folds the rows of the separate new_bills and new_reports tables into them. Each table
 * is rebuilt the same way: rename it to temp, create the new layout, copy the old rows with a
 * fixed sync_status, then drop temp. The pending rows are then read through QueryRunner with a
 * private resolver that derives sync_status from the is_new flag in each row's JSON. They are
 * written with saveOrUpdate, and their source table is dropped. The bills rebuild has to drop temp
 * before reports can reuse that name.
 */
package nl.calteria.Declaree.db.migration;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import nl.calteria.Declaree.db.QueryRunner;
import nl.calteria.Declaree.db.table.BillTable;
import nl.calteria.Declaree.db.table.ReportTable;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.utils.log.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a sync_status column to bills and reports and moves the rows of
 * new_bills and new_reports into them.
 */
public class MigrationFrom13To14 {
    /**
     * Runs on the database being upgraded, and both old tables must exist, because the RENAME
     * statements have no IF EXISTS guard.
     */
    public void update(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE bills RENAME TO temp;");
        db.execSQL(BillTable.getCreateTableQuery());
        // Every bill already in bills is given sync_status 1, while rows moved in from new_bills
        // below get 0 or 2.
        db.execSQL("INSERT INTO bills (id, report_id, sync_status, bill) SELECT id, report_id, 1, bill FROM temp;");
        // temp has to be gone here, or renaming reports to temp below fails on an existing table
        // of that name.
        db.execSQL("DROP TABLE temp;");

        NewBill.NewBillResolver billResolver = new NewBill.NewBillResolver();
        // This read must come before new_bills is dropped; the resolver's get returns each row as
        // a NewBill with its sync_status already set.
        List<NewBill> newBills = new QueryRunner(db)//
                .get("new_bills")//
                .objects(NewBill.class)//
                .withResolver(billResolver)//
                .run();
        // The resolver supplies the four column values through save and an id match through
        // updateOn.
        new QueryRunner(db)//
                .saveOrUpdate(BillTable.TABLE)//
                .objects(newBills)//
                .withResolver(billResolver)//
                .run();
        db.execSQL("DROP TABLE IF EXISTS new_bills");

        db.execSQL("ALTER TABLE reports RENAME TO temp;");
        // The report layout is spelled out here instead of coming from
        // ReportTable.getCreateTableQuery, so this step creates these four columns whatever that
        // method returns.
        db.execSQL("CREATE TABLE IF NOT EXISTS reports (id INTEGER,status INTEGER, sync_status INTEGER, report TEXT );");
        // Existing reports get sync_status 2, unlike the 1 given to existing bills.
        db.execSQL("INSERT INTO reports (id, status, sync_status , report) SELECT id, status, 2, report FROM temp;");
        db.execSQL("DROP TABLE temp;");

        NewReport.NewReportResolver reportResolver = new NewReport.NewReportResolver();
        List<NewReport> newReports = new QueryRunner(db)//
                .get("new_reports")//
                .objects(NewReport.class)//
                .withResolver(reportResolver)//
                .run();
        new QueryRunner(db)//
                .saveOrUpdate(ReportTable.TABLE)//
                .objects(newReports)//
                .withResolver(reportResolver)//
                .run();
        db.execSQL("DROP TABLE IF EXISTS new_reports");
    }

    /**
     * Returns the is_new flag of a JSON object string, for example true for {"is_new":true} and
     * false for {}. Text that is not a JSON object is logged and also gives false.
     */
    private static boolean parseIsNew(String json) {
        boolean isNew = false;
        try {
            isNew = new JSONObject(json).optBoolean("is_new", false);
        } catch (JSONException e) {
            L.d(e.toString());
        }
        return isNew;
    }

    /**
     * One row of new_reports, holding the sync_status it will be written with.
     */
    private static class NewReport {
        long id;
        int status;
        String report;
        int syncStatus;

        private static class NewReportResolver implements QueryRunner.Resolver<NewReport> {
            @Override
            public void save(QueryRunner.ValuesQuery valuesQuery, NewReport object) {
                valuesQuery.value(ReportTable.COLUMN_ID, object.id);
                valuesQuery.value(ReportTable.COLUMN_STATUS, object.status);
                valuesQuery.value(ReportTable.COLUMN_SYNC_STATUS, object.syncStatus);
                valuesQuery.value(ReportTable.COLUMN_REPORT, object.report);
            }

            @Override
            public NewReport get(QueryRunner.Cursor cursor) {
                NewReport data = new NewReport();
                data.id = cursor.getLong(ReportTable.COLUMN_ID);
                data.status = cursor.getInt(ReportTable.COLUMN_STATUS);
                data.report = cursor.getString(ReportTable.COLUMN_REPORT);
                boolean isNew = parseIsNew(data.report);
                // A report with is_new true becomes Report.SyncStatus.LOCAL; any other, including
                // one whose JSON fails to parse, becomes UPDATED.
                data.syncStatus = isNew ? Report.SyncStatus.LOCAL : Report.SyncStatus.UPDATED;
                return data;
            }

            @Override
            public void updateOn(QueryRunner.WhereQuery query, NewReport object) {
                // The id column is the only match condition.
                query.equalsTo(ReportTable.COLUMN_ID, object.id);
            }

            /**
             * Adds no condition; the migration never deletes through this resolver.
             */
            @Override
            public void deleteOn(QueryRunner.WhereQuery query, NewReport object) {
            }
        }
    }

    /**
     * One row of new_bills, holding the sync_status it will be written with.
     */
    private static class NewBill {
        long id;
        long reportId;
        String bill;
        int syncStatus;

        private static class NewBillResolver implements QueryRunner.Resolver<NewBill> {
            @Override
            public void save(QueryRunner.ValuesQuery valuesQuery, NewBill object) {
                valuesQuery.value(BillTable.COLUMN_ID, object.id);
                valuesQuery.value(BillTable.COLUMN_REPORT_ID, object.reportId);
                valuesQuery.value(BillTable.COLUMN_SYNC_STATUS, object.syncStatus);
                valuesQuery.value(BillTable.COLUMN_BILL, object.bill);
            }

            @Override
            public NewBill get(QueryRunner.Cursor cursor) {
                NewBill data = new NewBill();
                data.id = cursor.getLong(BillTable.COLUMN_ID);
                data.reportId = cursor.getLong(BillTable.COLUMN_REPORT_ID);
                data.bill = cursor.getString(BillTable.COLUMN_BILL);
                boolean isNew = parseIsNew(data.bill);
                // Same rule as for reports but with literal codes: is_new true gives 0, while
                // false, absent or unparseable JSON gives 2.
                data.syncStatus = isNew ? 0 : 2;
                return data;
            }

            @Override
            public void updateOn(QueryRunner.WhereQuery query, NewBill object) {
                // Bills are matched on id alone.
                query.equalsTo(BillTable.COLUMN_ID, object.id);
            }

            @Override
            public void deleteOn(QueryRunner.WhereQuery query, NewBill object) {
            }
        }
    }
}
