/*
 * Builds the SQLite schema from each table class's create query and upgrades older databases to
 * version 14. onUpgrade runs the steps in ascending order inside one transaction. Each step
 * returns the version it reached, so the next check sees that version. If any step throws,
 * endTransaction runs without the success mark and all steps are rolled back together. Databases
 * below version 8 are dropped and rebuilt, so their rows are discarded.
 */
package nl.calteria.Declaree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.calteria.Declaree.db.migration.MigrationFrom13To14;
import nl.calteria.Declaree.db.migration.MigrationFrom8To10;
import nl.calteria.Declaree.db.table.BillTable;
import nl.calteria.Declaree.db.table.CurrencyTable;
import nl.calteria.Declaree.db.table.LocationTable;
import nl.calteria.Declaree.db.table.PathTable;
import nl.calteria.Declaree.db.table.ReportTable;

public class DeclareeSQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "declaree.db";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when it is
     * higher, so raising it needs a matching step at the end of the chain.
     */
    public static final int DATABASE_VERSION = 14;

    private final Context mContext;

    public DeclareeSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no stored version yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BillTable.getCreateTableQuery());
        db.execSQL(PathTable.getCreateTableQuery());
        db.execSQL(CurrencyTable.getCreateTableQuery());
        db.execSQL(LocationTable.getCreateTableQuery());
        db.execSQL(ReportTable.getCreateTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        // Holds the version reached so far; for example, oldVersion 11 skips the first three
        // checks and runs steps 12, 13 and 14.
        int version = oldVersion;
        try {
            if (version < 8) {
                version = updateTo8(db);
            }
            if (version < 10) {
                version = updateTo10(db);
            }
            if (version < 11) {
                version = updateTo11(db);
            }
            if (version < 12) {
                version = updateTo12(db);
            }
            if (version < 13) {
                version = updateTo13(db);
            }
            if (version < 14) {
                // This is the last step, so its return value is not kept.
                updateTo14(db);
            }
            // Without this mark, endTransaction rolls back every step run above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the known tables plus three named only here, then rebuilds through onCreate and adds
     * new_bills.
     */
    private int updateTo8(final SQLiteDatabase db) {
        db.execSQL(BillTable.getDropTableQuery());
        // IF EXISTS keeps the drop from failing when the table is absent.
        db.execSQL("DROP TABLE IF EXISTS new_bills");
        db.execSQL(PathTable.getDropTableQuery());
        db.execSQL(CurrencyTable.getDropTableQuery());
        db.execSQL(LocationTable.getDropTableQuery());
        db.execSQL(ReportTable.getDropTableQuery());
        db.execSQL("DROP TABLE IF EXISTS new_reports");
        db.execSQL("DROP TABLE IF EXISTS bills_attention");
        onCreate(db);
        db.execSQL(getNewBillsCreateTableQuery());
        return 8;
    }

    private int updateTo10(final SQLiteDatabase db) {
        new MigrationFrom8To10().update(db);
        return 10;
    }

    private int updateTo11(final SQLiteDatabase db) {
        db.execSQL(CurrencyTable.getDropTableQuery());
        db.execSQL(CurrencyTable.getCreateTableQuery());
        // The path table stays dropped until step 12 recreates it, so a database upgraded from
        // below 11 passes through both steps in this one transaction.
        db.execSQL(PathTable.getDropTableQuery());
        return 11;
    }

    private int updateTo12(final SQLiteDatabase db) {
        db.execSQL(PathTable.getCreateTableQuery());
        return 12;
    }

    private int updateTo13(final SQLiteDatabase db) {
        // The bills table is declared inline here, and like new_bills and new_reports it uses IF
        // NOT EXISTS, so tables that already exist keep their rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS bills (id INTEGER PRIMARY KEY, date INTEGER, report_id INTEGER, sync_status INTEGER, bill TEXT );");
        db.execSQL(getNewBillsCreateTableQuery());
        db.execSQL(PathTable.getCreateTableQuery());
        db.execSQL(CurrencyTable.getCreateTableQuery());
        db.execSQL(LocationTable.getCreateTableQuery());
        db.execSQL(ReportTable.getCreateTableQuery());
        db.execSQL(getNewReportsCreateTableQuery());
        return 13;
    }

    private int updateTo14(final SQLiteDatabase db) {
        new MigrationFrom13To14().update(db);
        return 14;
    }

    /**
     * Both step 8 and step 13 call this, and IF NOT EXISTS makes the second call do nothing when
     * the table is already there.
     */
    private String getNewBillsCreateTableQuery() {
        return "CREATE TABLE IF NOT EXISTS new_bills (id INTEGER PRIMARY KEY, report_id INTEGER, bill TEXT, is_uploaded_with_error INTEGER );";
    }

    /**
     * Being public and static, it can be called without a helper instance.
     */
    public static String getNewReportsCreateTableQuery() {
        return "CREATE TABLE IF NOT EXISTS new_reports (id INTEGER PRIMARY KEY, report TEXT, status INTEGER );";
    }

}
