/*
 * Rebuilds the new_bills and path tables in place. Every row of both tables is read into memory,
 * both tables are dropped and recreated, and the rows are written back. new_bills goes through
 * QueryRunner with a private resolver, while path rows go through a raw Cursor,
 * PathTable.parsePath and PathTable.Builder. The reads must finish before the drops, because
 * afterwards the rows exist only in the two lists.
 */
package nl.calteria.Declaree.db.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.QueryRunner;
import nl.calteria.Declaree.db.table.PathTable;
import nl.calteria.Declaree.model.data.Path;

/**
 * Recreates the new_bills and path tables, keeping their rows.
 */
public class MigrationFrom8To10 {
    public void update(SQLiteDatabase db) {
        NewBill.NewBillResolver resolver = new NewBill.NewBillResolver();
        List<NewBill> newBills = new QueryRunner(db)//
                .get("new_bills")//
                .objects(NewBill.class)//
                .withResolver(resolver)//
                .run();
        // The helper is still upgrading, so the paths are read and written through db itself.
        List<Path> paths = new ArrayList<>();
        Cursor cursor = db.query(PathTable.TABLE, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // parsePath keeps only id, bill_id and path, so the old is_uploaded_with_error values
            // of the path rows are not carried over and the reinserted rows leave that column
            // NULL.
            paths.add(PathTable.parsePath(cursor));
        }
        cursor.close();

        db.execSQL("DROP TABLE IF EXISTS new_bills");
        db.execSQL(PathTable.getDropTableQuery());

        // id is now INTEGER PRIMARY KEY, so the saved rows keep their ids and SQLite will not
        // store two rows with the same id.
        db.execSQL("CREATE TABLE IF NOT EXISTS new_bills (id INTEGER PRIMARY KEY, report_id INTEGER, bill TEXT, is_uploaded_with_error INTEGER );");
        db.execSQL(PathTable.getCreateTableQuery());

        new QueryRunner(db)//
                .save("new_bills")//
                .objects(newBills)//
                .withResolver(resolver)//
                .run();
        // Passing each old id explicitly keeps path ids unchanged instead of letting AUTOINCREMENT
        // assign new ones.
        for (Path path : paths) {
            db.insert(PathTable.TABLE, null, new PathTable.Builder().setId(path.getId())
                    .setBillId(path.getBillId()).setPath(path.getPath()).build());
        }
    }

    private static class NewBill {
        long id;
        long reportId;
        String bill;
        int uploadedWithError;

        /**
         * Maps the four new_bills columns one to one in both directions. updateOn and deleteOn add
         * no condition, because this migration only reads and saves.
         */
        private static class NewBillResolver implements QueryRunner.Resolver<NewBill> {
            @Override
            public void save(QueryRunner.ValuesQuery valuesQuery, NewBill object) {
                valuesQuery.value("id", object.id);
                valuesQuery.value("report_id", object.reportId);
                valuesQuery.value("bill", object.bill);
                valuesQuery.value("is_uploaded_with_error", object.uploadedWithError);
            }

            @Override
            public NewBill get(QueryRunner.Cursor cursor) {
                NewBill data = new NewBill();
                data.id = cursor.getLong("id");
                data.reportId = cursor.getLong("report_id");
                data.bill = cursor.getString("bill");
                data.uploadedWithError = cursor.getInt("is_uploaded_with_error");
                return data;
            }

            @Override
            public void updateOn(QueryRunner.WhereQuery query, NewBill object) {
            }

            @Override
            public void deleteOn(QueryRunner.WhereQuery query, NewBill object) {
            }
        }
    }
}
