/*
 * Stores reports in the reports table as id, status and sync status columns plus the report's
 * toString() text, and reads them back through ReportTable.parseReport. The list readers all go
 * through one private getAll, which takes an optional sync_status filter and sorts in memory,
 * newest modified date first. Writers run private helpers inside executeQuery or
 * executeTransaction callbacks. The bulk saves insert only reports whose id has no row yet, after
 * optionally clearing the SYNCED rows, so an incoming list never overwrites a row that is still
 * stored.
 */
package nl.calteria.Declaree.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.Query;
import nl.calteria.Declaree.db.table.ReportTable;
import nl.calteria.Declaree.model.data.Report;

public class ReportDAO {

    private ReportDAO() {
    }

    /**
     * Null where and whereArgs select every row.
     */
    public static List<Report> getAll() {
        final String where = null;
        final String[] whereArgs = null;
        return getAll(where, whereArgs);
    }

    public static List<Report> getAllLocal() {
        String where = "sync_status=?";
        final String[] whereArgs = new String[]{String.valueOf(Report.SyncStatus.LOCAL)};
        return getAll(where, whereArgs);
    }

    /**
     * Rows with either of the two SyncStatus values come back in one list.
     */
    public static List<Report> getAllUpdatedOrCreated() {
        String where = "sync_status=? OR sync_status=?";
        final String[] whereArgs = new String[]{String.valueOf(Report.SyncStatus.UPDATED), String.valueOf(Report.SyncStatus.CREATED)};
        return getAll(where, whereArgs);
    }

    /**
     * The query sets no order; the sort below decides it.
     */
    private static List<Report> getAll(String where, String[] whereArgs) {
        List<Report> reportList = new ArrayList<>();

        String orderBy = null;
        Database db = Database.getInstance();
        Cursor cursor = db.query("reports", null, where, whereArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            Report report = ReportTable.parseReport(cursor);
            reportList.add(report);
        }
        cursor.close();
        db.close();

        // Comparing rhs to lhs sorts by modified date in descending order: dates 200 and 100 put
        // 200 first. Equal dates compare as 0, and Collections.sort is stable, so such rows keep
        // their query order.
        Collections.sort(reportList, new Comparator<Report>() {
            @Override
            public int compare(Report lhs, Report rhs) {
                return Long.valueOf(rhs.getModifiedDate()).compareTo(lhs.getModifiedDate());
            }
        });

        return reportList;
    }

    /**
     * Returns the first matching row, or null when no report has that id.
     */
    public static Report getReportById(long reportId) {
        Report report = null;
        Database db = Database.getInstance();
        Cursor cursor = db.rawQuery("SELECT * FROM reports WHERE id = '" + reportId + "'", null);
        if (cursor.moveToFirst()) {
            report = ReportTable.parseReport(cursor);
        }
        cursor.close();
        db.close();
        return report;
    }

    /**
     * Inserts without checking for an existing row with the same id.
     */
    public static void save(final Report report) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                save(db, report);
            }
        });
    }

    /**
     * Deletes every SYNCED row, then inserts each incoming report unless its id still has a row. A
     * report stored with any other sync status keeps the incoming copy out: with id 3 stored as
     * SYNCED and id 4 as LOCAL, incoming reports 3 and 4 leave 3 replaced and 4 unchanged.
     */
    public static void saveReportsWithClearing(final List<Report> reportList) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                String where = "sync_status=?";
                final String whereArgs[] = new String[]{String.valueOf(Report.SyncStatus.SYNCED)};
                db.delete("reports", where, whereArgs);
                saveUnsaved(db, reportList);
            }
        });
    }

    /**
     * Like saveReportsWithClearing, without the clearing: reports whose id is stored already are
     * kept.
     */
    public static void saveReports(final List<Report> reportList) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                saveUnsaved(db, reportList);
            }
        });
    }

    /**
     * Each report is checked right before its insert, so a duplicate id later in the list finds
     * the row just written and is skipped.
     */
    private static void saveUnsaved(Database db, List<Report> reportList) {
        for (Report report : reportList) {
            if (!isSaved(db, report)) {
                save(db, report);
            }
        }
    }

    /**
     * The same column set of id, status, sync status and toString() text is built again in update.
     */
    private static void save(Database db, Report report) {
        db.insert("reports", null,
                new ReportTable.Builder()
                        .setReportId(report.getId())
                        .setStatus(report.getStatus())
                        .setSyncStatus(report.getSyncStatus())
                        .setReport(report.toString())
                        .build());
    }

    /**
     * True when any report's sync_status differs from SYNCED. Only getCount decides, so the
     * moveToFirst call does not affect the result.
     */
    protected static boolean hasAsyncData() {
        String query = "SELECT * FROM reports WHERE sync_status!=?";
        Database db = Database.getInstance();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(Report.SyncStatus.SYNCED)});
        cursor.moveToFirst();
        boolean hasData = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return hasData;
    }

    public static void update(final long id, final Report report) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                update(db, id, report);
            }
        });
    }

    /**
     * The row is picked by the id argument, while the values also carry report.getId() through
     * setReportId, so passing two different ids writes the report's own id into the matched row.
     */
    private static void update(Database db, long id, Report report) {
        String where = "id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        ContentValues cv = new ReportTable.Builder()
                .setReportId(report.getId())
                .setStatus(report.getStatus())
                .setSyncStatus(report.getSyncStatus())
                .setReport(report.toString()).build();

        db.update("reports", cv, where, whereArgs);
    }

    /**
     * Looks up by report.getId(); any matching row counts as saved.
     */
    private static boolean isSaved(Database db, Report report) {
        boolean isSaved = false;
        String where = "id=?";
        String[] whereArgs = new String[]{String.valueOf(report.getId())};

        Cursor cursor = db.query("reports", null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            isSaved = true;
        }
        cursor.close();
        return isSaved;
    }

    /**
     * Protected so DeclareeDao.cleanAll, in the same package, can wipe this table with the others
     * on one Database.
     */
    protected static void deleteAll(Database db) {
        final String where = null;
        final String whereArgs[] = null;
        db.delete("reports", where, whereArgs);
    }

    /**
     * Deletes only the report row; its bills and their paths are not removed here.
     */
    public static void delete(final long id) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                String where = "id=?";
                String[] whereArgs = new String[]{String.valueOf(id)};
                db.delete("reports", where, whereArgs);
            }
        });
    }
}
