/*
 * Stores path rows in the path table, each holding a bill id and a path string. Reads query the
 * shared Database instance and parse rows with PathTable.parsePath. Writes either run in their own
 * executeQuery or executeTransaction callback or, like saveAll and deleteAll, take the caller's
 * Database so BillDAO and DeclareeDao can run them inside their own callbacks. Bill and path rows
 * are linked only by the bill_id column, so deleting a bill leaves its paths until deleteByBillId
 * or deleteAll removes them.
 */
package nl.calteria.Declaree.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.Query;
import nl.calteria.Declaree.db.table.PathTable;
import nl.calteria.Declaree.model.data.Path;

public class PathDAO {

    private PathDAO() {
    }


    /**
     * Returns every row in the table, with no filter on any column; an empty table gives an empty
     * list because isAfterLast is already true after moveToFirst.
     */
    public static List<Path> getAllForUpload() {
        List<Path> paths = new ArrayList<>();

        Database db = Database.getInstance();
        Cursor cursor = db.query("path", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Path path = PathTable.parsePath(cursor);
            paths.add(path);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return paths;
    }

    /**
     * Null where and whereArgs select every row, so the result matches getAllForUpload.
     */
    public static List<Path> getAll() {
        Database db = Database.getInstance();
        List<Path> paths = new ArrayList<>();

        final String where = null;
        final String[] whereArgs = null;
        Cursor cursor = db.query("path", null, where, whereArgs, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Path path = PathTable.parsePath(cursor);
            paths.add(path);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return paths;
    }

    /**
     * Loops on the boolean returned by moveToFirst and moveToNext, so an empty result or a null
     * cursor yields an empty list.
     */
    public static List<Path> getByBillId(long billId) {
        List<Path> paths = new ArrayList<>();
        Database db = Database.getInstance();

        Cursor cursor = db.rawQuery("SELECT * FROM path WHERE bill_id = " + billId, null);
        if (cursor != null) {
            boolean fetched = cursor.moveToFirst();
            while (fetched) {
                Path path = PathTable.parsePath(cursor);
                paths.add(path);
                fetched = cursor.moveToNext();
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * Rewrites bill_id and path of the row with path.getId(); the id itself is not part of the
     * values, so the row keeps it.
     */
    public static void update(final Path path) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                String where = "id=?";
                String[] whereArgs = new String[]{String.valueOf(path.getId())};
                ContentValues cv = new PathTable.Builder()
                        .setBillId(path.getBillId())
                        .setPath(path.getPath())
                        .build();
                db.update("path", cv, where, whereArgs);
            }
        });
    }

    /**
     * Inserts one row per string in list order, with no duplicate check; an empty list writes
     * nothing. It runs on the caller's Database, so it takes part in whatever callback BillDAO is
     * running.
     */
    public static void saveAll(Database db, long billId, List<String> paths) {
        for (String path : paths) {
            final ContentValues cv = new PathTable.Builder()
                    .setBillId(billId)
                    .setPath(path)
                    .build();
            db.insert("path", null, cv);
        }
    }

    /**
     * All paths are inserted from one executeTransaction callback, each through the private save
     * below.
     */
    public static void save(final List<Path> paths) {
        Database.getInstance().executeTransaction(new Query() {
            @Override
            public void run(Database db) {
                for (Path path : paths) {
                    save(db, path);
                }
            }
        });
    }

    /**
     * A zero id is left out of the values; any other id is written as given.
     */
    private static void save(Database db, Path path) {
        PathTable.Builder builder = new PathTable.Builder();
        if (path.getId() != 0) {
            builder.setId(path.getId());
        }
        builder.setBillId(path.getBillId());
        builder.setPath(path.getPath());

        db.insert("path", null, builder.build());
    }

    /**
     * Null where and whereArgs delete every path row on the caller's Database, as part of
     * DeclareeDao.cleanAll.
     */
    public static void deleteAll(Database db) {
        final String where = null;
        final String whereArgs[] = null;
        db.delete("path", where, whereArgs);
    }

    public static void delete(final long id) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                String where = "id=?";
                String[] whereArgs = new String[]{String.valueOf(id)};
                db.delete("path", where, whereArgs);
            }
        });
    }

    /**
     * Removes every path row for the bill; the bill row itself is left alone.
     */
    public static void deleteByBillId(final long billId) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                String where = "bill_id=?";
                String[] whereArgs = new String[]{String.valueOf(billId)};
                db.delete("path", where, whereArgs);
            }
        });
    }
}
