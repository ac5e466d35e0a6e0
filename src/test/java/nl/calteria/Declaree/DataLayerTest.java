/*
 * Robolectric tests for the app's data layer: currency lookup after start-up, a bill round trip
 * through JSON and the DAO, transaction rollback, the QueryRunner builder, and upgrades of
 * hand-built old databases. pathDatabase and createOldDatabase each delete the app's database file
 * first, so every test starts from a known schema and never sees rows from an earlier test. PATHS
 * tells QueryRunner how Path objects map to rows, and rows flattens the first column of a query
 * into one space-separated string so a whole table can be checked with a single assertion.
 */
package nl.calteria.Declaree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.DeclareeSQLiteHelper;
import nl.calteria.Declaree.db.Query;
import nl.calteria.Declaree.db.QueryRunner;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.table.BillTable;
import nl.calteria.Declaree.db.table.PathTable;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.Path;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.model.data.json.JsonConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void applicationStartFillsTheCurrenciesOfTheDeviceLanguage() {
        DeclareeApplication application = (DeclareeApplication) RuntimeEnvironment.getApplication();
        // No currency is inserted by the test, so the lookup only succeeds if the table was filled
        // when Robolectric created the application.
        Currency euro = Currency.getCurrency(application, "EUR");
        assertNotNull(euro);
        assertEquals("€", euro.getSymbol());
    }

    @Test
    public void expenseSurvivesJsonAndDatabase() {
        Bill bill = new Bill();
        bill.setId(Bill.createLocalId());
        bill.setSyncStatus(0);
        bill.setDescription("Train ticket");
        bill.setAmount(42.5);
        bill.setCurrency("EUR");
        bill.setExpenseDate(1434000000000L);
        Vat vat = new Vat();
        vat.setId(3);
        vat.setPercentage(21);
        vat.setAmount(7.38);
        bill.getVatList().add(vat);

        // bill.toString() produces the JSON that JsonConverter.newBill parses back, so the saved
        // bill has passed through both JSON and the database before it is read again by id.
        BillDAO.save(JsonConverter.newBill(bill.toString()));
        Bill loaded = BillDAO.getBillById(bill.getId());

        assertEquals("Train ticket", loaded.getDescription());
        assertEquals(42.5, loaded.getAmount(), 0.001);
        // The report id is never set on the bill, so -10 is the value this JSON and DAO path gives
        // a bill that has no report.
        assertEquals(-10L, loaded.getReportId());
        assertEquals(0, loaded.getSyncStatus());
        assertEquals(1434000000000L, loaded.getExpenseDate());
        assertEquals(21, loaded.getVatList().get(0).getPercentage());
        assertEquals(7.38, loaded.getVatList().get(0).getAmount(), 0.001);
    }

    @Test
    public void userWithoutSettingsSurvivesJson() {
        // The JSON has only an id and a selected organization and no settings object, so both
        // parsing it and serialising it again must cope with missing settings.
        User user = JsonConverter.newUser("{\"user\":{\"id\":7,\"selected_organization\":{\"id\":4}}}");
        assertEquals(7, JsonConverter.newUser(user.toString()).getId());
    }

    @Test
    public void transactionThatFailsStoresNothing() {
        Bill bill = new Bill();
        bill.setId(Bill.createLocalId());
        try {
            // The two path inserts share primary key 1, so the second throws
            // SQLiteConstraintException out of executeTransaction. The bill inserted first must
            // then be rolled back, which the null check at the end verifies.
            Database.getInstance().executeTransaction(new Query() {
                @Override
                public void run(Database db) {
                    db.insert("bills", null, BillTable.createValues(bill));
                    db.execSQL("INSERT INTO path (id, bill_id) VALUES (1, ?)", new Object[]{bill.getId()});
                    db.execSQL("INSERT INTO path (id, bill_id) VALUES (1, ?)", new Object[]{bill.getId()});
                }
            });
            // Reached only if the duplicate key did not throw.
            fail("the second path breaks the primary key");
        } catch (SQLiteConstraintException expected) {
        }
        assertNull(BillDAO.getBillById(bill.getId()));
    }

    @Test
    public void objectsUpdatedThroughTheRunnerGetTheirNewValues() {
        SQLiteDatabase db = pathDatabase("a.jpg", "b.jpg");
        // objects(Path.class) reads every row through PATHS.get; the test edits the first Path it
        // returns.
        Path path = new QueryRunner(db).get(PathTable.TABLE).objects(Path.class).withResolver(PATHS).run().get(0);
        path.setPath("new.jpg");
        // The update takes its values from PATHS.save and its WHERE clause from PATHS.updateOn (id
        // = path id), so only the edited row changes and "b.jpg" stays.
        new QueryRunner(db).update(PathTable.TABLE).objects(List.of(path)).withResolver(PATHS).run();
        assertEquals("new.jpg b.jpg", rows(db, "SELECT path FROM path ORDER BY id"));
        db.close();
    }

    @Test
    public void runnerReadsAllRowsAfterAFilteredDelete() {
        SQLiteDatabase db = pathDatabase("a.jpg", "b.jpg", "c.jpg");
        QueryRunner runner = new QueryRunner(db);
        // The same runner is reused for the read. Expecting 2 rows (3 minus "a.jpg") shows that
        // the delete's where clause does not narrow the next query.
        runner.delete(PathTable.TABLE).where().equalsTo("path", "a.jpg").run();
        assertEquals(2, runner.get(PathTable.TABLE).objects(Path.class).withResolver(PATHS).run().size());
        db.close();
    }

    @Test
    public void runnerReadsTheLastRowAlone() {
        SQLiteDatabase db = pathDatabase("a.jpg", "b.jpg");
        // lastObject returns a single Path; "b.jpg" is the second of the two inserted rows.
        Path last = new QueryRunner(db).get(PathTable.TABLE).lastObject(Path.class).withResolver(PATHS).run();
        assertEquals("b.jpg", last.getPath());
        db.close();
    }

    @Test
    public void versionEightDatabaseKeepsItsRowsAtVersionFourteen() {
        // The tables below copy the version-8 layout: synced bills in bills, local ones in
        // new_bills, and reports with a status column.
        SQLiteDatabase old = createOldDatabase(8);
        old.execSQL("CREATE TABLE bills (id INTEGER PRIMARY KEY, date INTEGER, report_id INTEGER, bill TEXT)");
        old.execSQL("INSERT INTO bills (id, report_id, bill) VALUES (5, -10, '{\"id\":5,\"description\":\"synced\"}')");
        old.execSQL("CREATE TABLE new_bills (id INTEGER PRIMARY KEY, report_id INTEGER, bill TEXT, is_uploaded_with_error INTEGER)");
        old.execSQL("INSERT INTO new_bills VALUES (-7, -10, '{\"id\":-7,\"description\":\"local\",\"is_new\":true}', 0)");
        old.execSQL(PathTable.getCreateTableQuery());
        old.execSQL("INSERT INTO path (id, bill_id, path) VALUES (1, -7, '/photos/receipt.jpg')");
        old.execSQL("CREATE TABLE reports (id INTEGER, status INTEGER, report TEXT)");
        old.execSQL("INSERT INTO reports VALUES (9, 0, '{\"id\":9,\"name\":\"June\"}')");
        old.close();

        // Opening through the helper makes SQLiteOpenHelper run its upgrade from the stored
        // user_version 8 to the helper's version, asserted as 14.
        SQLiteDatabase db = new DeclareeSQLiteHelper(context()).getWritableDatabase();

        assertEquals(14, db.getVersion());
        // Both old tables end up merged into bills. The local bill -7 gets sync_status 0 and the
        // synced bill 5 gets 1; ORDER BY id lists -7 first. Report 9, stored with status 0, is
        // expected with sync_status 2.
        assertEquals("0:-7 1:5", rows(db, "SELECT sync_status || ':' || id FROM bills ORDER BY id"));
        assertEquals("2:9", rows(db, "SELECT sync_status || ':' || id FROM reports"));
        db.close();
    }

    @Test
    public void databaseOlderThanEightIsRebuiltAtVersionFourteen() {
        // Version 6 is below 8, so the helper is expected to rebuild instead of migrate: bills
        // comes back empty, and reports exists even though the old file never had it.
        SQLiteDatabase old = createOldDatabase(6);
        old.execSQL("CREATE TABLE bills (id INTEGER PRIMARY KEY, bill TEXT)");
        old.close();

        SQLiteDatabase db = new DeclareeSQLiteHelper(context()).getWritableDatabase();

        assertEquals(14, db.getVersion());
        // rows returns "" when the query yields no rows.
        assertEquals("", rows(db, "SELECT id FROM bills"));
        assertEquals("", rows(db, "SELECT id FROM reports"));
        db.close();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads, writes and matches path rows by their id, as the migrations' resolvers do theirs.
     */
    private static final QueryRunner.Resolver<Path> PATHS = new QueryRunner.Resolver<Path>() {
        @Override
        public void save(QueryRunner.ValuesQuery query, Path path) {
            // Only bill id and path go into the values and the id does not, so an update through
            // this resolver rewrites those two columns and keeps the row's id.
            query.values(new PathTable.Builder().setBillId(path.getBillId()).setPath(path.getPath()).build());
        }

        @Override
        public void updateOn(QueryRunner.WhereQuery query, Path path) {
            query.equalsTo("id", path.getId());
        }

        @Override
        public void deleteOn(QueryRunner.WhereQuery query, Path path) {
            query.equalsTo("id", path.getId());
        }

        @Override
        public Path get(QueryRunner.Cursor cursor) {
            // The runner's cursor is unwrapped to the Android cursor that PathTable.parsePath
            // reads.
            return PathTable.parsePath(cursor.getWrappedCursor());
        }
    };

    /**
     * The app's database, new, with one path row for each name.
     */
    private static SQLiteDatabase pathDatabase(String... names) {
        // Deleting the file first makes the helper create the schema at its current version with
        // no leftover rows.
        context().deleteDatabase(DeclareeSQLiteHelper.DATABASE_NAME);
        SQLiteDatabase db = new DeclareeSQLiteHelper(context()).getWritableDatabase();
        for (String name : names) {
            // Each row gets only a path; its bill id is left unset.
            db.insert(PathTable.TABLE, null, new PathTable.Builder().setPath(name).build());
        }
        return db;
    }

    private static SQLiteDatabase createOldDatabase(int version) {
        context().deleteDatabase(DeclareeSQLiteHelper.DATABASE_NAME);
        File file = context().getDatabasePath(DeclareeSQLiteHelper.DATABASE_NAME);
        // SQLite cannot create a file in a directory that does not exist, and the database
        // directory may not exist yet in a fresh environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // setVersion writes user_version, which SQLiteOpenHelper reads to decide between create
        // and upgrade when DeclareeSQLiteHelper opens the file.
        db.setVersion(version);
        return db;
    }

    private static String rows(SQLiteDatabase db, String sql) {
        StringBuilder result = new StringBuilder();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // A space goes only between values, so the rows "a.jpg" and "b.jpg" give "a.jpg
            // b.jpg".
            result.append(result.length() == 0 ? "" : " ").append(cursor.getString(0));
        }
        cursor.close();
        return result.toString();
    }
}
