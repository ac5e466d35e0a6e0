/*
 * Stores and reads Bill rows in the bills table, along with the path rows written together with a
 * bill. Public write methods pass private helpers that take a Database to Database.getInstance()
 * through executeQuery or executeTransaction, so several helper calls can share one callback. Read
 * methods query the shared instance directly, parse each row with BillTable.parseBill, and close
 * the cursor and then the database. The private isSaved check guards the bulk saves, so a bill
 * whose id already has a row is skipped rather than inserted again or overwritten.
 */
package nl.calteria.Declaree.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.Query;
import nl.calteria.Declaree.db.table.BillTable;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.bill.Bill;

public class BillDAO {

    private BillDAO() {
    }

    /**
     * Overwrites the row whose id column equals id with values built from bill; the id argument,
     * not bill.getId(), picks the row, so the two can differ.
     */
    public static void update(final long id, final Bill bill) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                update(db, id, bill);
            }
        });
    }

    /**
     * The id is bound as a string argument, so id 42 fills the ? in id=? as "42"; the result of
     * db.update is returned, though callers here ignore it.
     */
    private static long update(Database db, long id, Bill bill) {
        String where = "id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        ContentValues cv = BillTable.createValues(bill);
        return db.update("bills", cv, where, whereArgs);
    }

    /**
     * Gives true only when the query yields a first row for the id; a null cursor or an empty
     * result both give false, and any cursor obtained is closed before returning.
     */
    private static boolean isSaved(Database db, long id) {
        boolean isSaved = false;
        String where = "id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};

        Cursor cursor = db.query("bills", null, where, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            isSaved = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isSaved;
    }

    /**
     * Removes every bill row on the caller's Database, so DeclareeDao.cleanAll can run it together
     * with the other table wipes.
     */
    public static void deleteAll(Database db) {
        db.delete("bills", null, null);
    }

    /**
     * Deletes only the bill row; path rows stored under this bill id are not touched here.
     */
    public static void delete(final long id) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                String where = "id=?";
                String[] whereArgs = new String[]{String.valueOf(id)};
                db.delete("bills", where, whereArgs);
            }
        });
    }

    /**
     * Inserts unconditionally, without the isSaved check that the list variants apply.
     */
    public static void save(final Bill bill) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                save(db, bill);
            }
        });
    }

    /**
     * Rows with sync_status 1 are deleted first, then each incoming bill is inserted unless its id
     * still has a row. For example, with stored id 5 (status 1) and id 6 (status 0), incoming
     * bills 5, 6 and 7 leave 5 re-inserted from the list, 6 as it was locally, and 7 newly
     * inserted.
     */
    public static void saveBillsWithClearing(final List<Bill> bills) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                String where = "sync_status=?";
                String whereArgs[] = new String[]{String.valueOf(1)};
                db.delete("bills", where, whereArgs);
                saveUnsaved(db, bills);
            }
        });

    }

    /**
     * Like saveBillsWithClearing, without the clearing: bills whose id is stored already are kept.
     */
    public static void saveBills(final List<Bill> bills) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                saveUnsaved(db, bills);
            }
        });
    }

    /**
     * Each bill is checked right before its insert, so when the same id appears twice in the list
     * the second sees the row just written and is skipped.
     */
    private static void saveUnsaved(Database db, List<Bill> bills) {
        for (Bill bill : bills) {
            if (!isSaved(db, bill.getId())) {
                save(db, bill);
            }
        }
    }

    /**
     * Same clearing as saveBillsWithClearing, limited to rows of this report. Inserted bills are
     * pointed at the report on the caller's own objects, so the list passed in is changed; skipped
     * bills keep their previous report.
     */
    public static void saveReportBillsWithClearing(final Report report, final List<Bill> bills) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                String where = "sync_status=? AND report_id=?";
                String whereArgs[] = new String[]{String.valueOf(1), String.valueOf(report.getId())};
                db.delete("bills", where, whereArgs);
                for (Bill bill : bills) {
                    if (!isSaved(db, bill.getId())) {
                        // Set before save so the values built from the bill carry this report.
                        bill.setReport(report);
                        bill.setReportId(report.getId());
                        save(db, bill);
                    }
                }
            }
        });
    }

    /**
     * Each bill is matched by its own getId(); a bill with no stored row is not inserted, because
     * the update matches nothing.
     */
    public static void update(final List<Bill> bills) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                for (Bill bill : bills) {
                    update(db, bill.getId(), bill);
                }
            }
        });
    }

    /**
     * Writes the bill, then one path row per string under bill.getId(). The row id returned by the
     * insert is not used, so the paths are keyed by whatever id the Bill already holds.
     */
    public static void save(final Bill bill, final List<String> paths) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                save(db, bill);
                PathDAO.saveAll(db, bill.getId(), paths);
            }
        });
    }

    /**
     * Path rows already stored for the bill are kept, so passing a path that is already stored
     * adds a second row for it.
     */
    public static void update(final Bill bill, final List<String> paths) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                update(db, bill.getId(), bill);
                PathDAO.saveAll(db, bill.getId(), paths);
            }
        });
    }

    /**
     * Builds the row with BillTable.createValues and returns the insert's result, which callers
     * here ignore.
     */
    private static long save(Database db, Bill bill) {
        ContentValues cv = BillTable.createValues(bill);
        return db.insert("bills", null, cv);
    }

    /**
     * An empty table gives an empty list.
     */
    public static List<Bill> getAll() {
        List<Bill> bills = new ArrayList<>();

        Database db = Database.getInstance();
        Cursor c = db.query("bills", null, null, null, null, null, null);

        while (c.moveToNext()) {
            Bill bill = BillTable.parseBill(c);
            bills.add(bill);
        }
        c.close();
        db.close();
        return bills;
    }

    /**
     * The inner join keeps only bills whose report_id matches a stored report with the given
     * status; bills whose report has no row are left out.
     */
    public static List<Bill> getAllByReportStatus(int declaringStatus) {
        List<Bill> bills = new ArrayList<>();

        Database db = Database.getInstance();
        String query = "SELECT bills.* FROM bills INNER JOIN reports ON bills.report_id=reports.id AND status='" + declaringStatus + "'";

        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            Bill bill = BillTable.parseBill(c);
            bills.add(bill);
        }
        c.close();
        db.close();
        return bills;
    }

    /**
     * Reads only the id column, looking up its index on each row; a report with no bills gives an
     * empty list.
     */
    public static List<Long> getBillsIdByReportId(long reportId) {
        List<Long> result = new ArrayList<>();
        String query = "SELECT id FROM bills WHERE report_id=?";

        Database db = Database.getInstance();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(reportId)});
        while (cursor.moveToNext()) {
            int colIndex = cursor.getColumnIndex("id");
            long id = cursor.getLong(colIndex);
            result.add(id);
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * True when at least one bill has a sync_status other than 1. Only getCount decides, so the
     * moveToFirst call does not change the result. The method is protected so DeclareeDao in the
     * same package can combine it with the report check.
     */
    protected static boolean hasAsyncData() {
        String query = "SELECT * FROM bills WHERE sync_status!=?";
        Database db = Database.getInstance();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(1)});
        cursor.moveToFirst();
        boolean hasData = cursor.getCount() > 0;

        cursor.close();
        db.close();
        return hasData;
    }

    public static List<Bill> getBillsByReportId(long reportId) {
        List<Bill> bills = new ArrayList<>();
        String query = "SELECT * FROM bills WHERE report_id=?";

        Database db = Database.getInstance();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(reportId)});
        while (c.moveToNext()) {
            Bill bill = BillTable.parseBill(c);
            bills.add(bill);
        }
        c.close();
        db.close();

        return bills;
    }

    /**
     * Returns the first row with that id, or null when there is none or the cursor is null.
     */
    public static Bill getBillById(long id) {
        Bill bill = null;
        String where = "id=?";
        String[] whereArguments = new String[]{String.valueOf(id)};

        Database db = Database.getInstance();
        Cursor c = db.query("bills", null, where, whereArguments, null, null, null);
        if (c != null && c.moveToFirst()) {
            bill = BillTable.parseBill(c);
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return bill;
    }

    /**
     * Collects bills with sync_status 0 or 2, all of which hasAsyncData also counts, then orders
     * them with Bill.sortBillsByExpenseDate before returning.
     */
    public static List<Bill> getBillsForUpload() {
        List<Bill> bills = new ArrayList<>();

        Database db = Database.getInstance();
        String where = "sync_status=? OR sync_status=?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(2)};
        Cursor c = db.query("bills", null, where, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            Bill bill = BillTable.parseBill(c);
            bills.add(bill);
        }
        c.close();
        db.close();
        Bill.sortBillsByExpenseDate(bills);
        return bills;
    }
}
