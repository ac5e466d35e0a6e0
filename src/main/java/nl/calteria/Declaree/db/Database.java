package nl.calteria.Declaree.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encapsulates access to the application database.
 * Use {@link #initialize} at startup, then {@link #getInstance} to get an instance.
 */
public class Database {
    /**
     * Set once by initialize. Every instance works on the one sDatabase opened through it.
     */
    private static SQLiteOpenHelper sDatabaseHelper;
    private static SQLiteDatabase sDatabase;
    /**
     * Counts open instances across the process. The database is opened when the count goes from 0
     * to 1 and closed when it returns to 0. With two instances open the count is 2, and closing
     * one leaves the database open for the other.
     */
    private static AtomicInteger sOpenCounter = new AtomicInteger();
    /**
     * Per-instance flag, so one instance can decrement the shared count only once.
     */
    private boolean mIsOpened = false;

    /**
     * Each construction adds one to the open count and must be matched by exactly one close().
     */
    private Database() {
        openDatabase();
    }

    /**
     * Initialize the class.
     *
     * @param databaseHelper Application {@link android.database.sqlite.SQLiteOpenHelper} - {@link DeclareeSQLiteHelper}
     */
    public static synchronized void initialize(SQLiteOpenHelper databaseHelper) {
        // The first helper passed in is kept. Later calls are ignored, even with a different
        // helper.
        if (sDatabaseHelper == null) {
            Database.sDatabaseHelper = databaseHelper;
        }
    }

    /**
     * Use this method to get an instance of this class. Keep in mind, that after creating the instance,
     * you must close it manually by calling {@link #close()} method.
     *
     * @return An instance of this class, a single threaded access to the database.
     */
    public static synchronized Database getInstance() {
        // getInstance fails until initialize has stored a helper.
        if (sDatabaseHelper == null) {
            throw  new IllegalStateException(Database.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        // Returns a fresh instance on every call, each holding its own reference to the shared
        // database.
        return new Database();
    }

    /**
     * Get a writable database for synchronized operations. It is opened only when this is the
     * first open instance.
     */
    private synchronized void openDatabase() {
        // Only the first opener fetches the writable database. Later instances reuse sDatabase.
        if (sOpenCounter.incrementAndGet() == 1) {
            sDatabase = sDatabaseHelper.getWritableDatabase();
        }
        mIsOpened = true;
    }

    /**
     * Run the query, then close this instance, also when the query throws.
     *
     * @param query queries to execute
     */
    public void executeQuery(Query query) {
        // This instance is closed afterwards. A further execute call on it ends in
        // IllegalStateException from close().
        try {
            query.run(this);
        } finally {
            close();
        }
    }

    /**
     * Runs the query inside one EXCLUSIVE transaction, marks it successful, ends it, then closes
     * this instance. If the query throws, the transaction is rolled back. Like executeQuery, this
     * uses up the instance.
     */
    public void executeTransaction(Query query) {
        beginTransaction();
        try {
            query.run(this);
            setTransactionSuccessful();
        } finally {
            endTransaction();
            close();
        }
    }

    /**
     * Returns at once and runs on a new thread. The instance is closed on that thread, so the
     * caller must not close or reuse it.
     */
    public void executeQueryAsync(final Query query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeQuery(query);
            }
        }).start();
    }

    /**
     * Same as executeTransaction, but on a new thread. The caller must not close or reuse the
     * instance afterwards.
     */
    public void executeTransactionAsync(final Query query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeTransaction(query);
            }
        }).start();
    }

    /**
     * Begins a transaction in EXCLUSIVE mode.
     * <p>
     * Transactions can be nested.
     * When the outer transaction is ended all of
     * the work done in that transaction and all of the nested transactions will be committed or
     * rolled back. The changes will be rolled back if any transaction is ended without being
     * marked as clean (by calling setTransactionSuccessful). Otherwise they will be committed.
     * </p><p>
     * Here is the standard idiom for transactions:
     * </p>
     * <pre>
     *   db.beginTransaction();
     *   try {
     *     ...
     *     db.setTransactionSuccessful();
     *   } finally {
     *     db.endTransaction();
     *   }
     * </pre>
     *
     * @see #beginTransactionNonExclusive()
     * @see #endTransaction()
     */
    public void beginTransaction() {
        // This and the delegating methods below act on the shared sDatabase. Use them only between
        // getInstance and this instance's close(), while the open count keeps the database open.
        sDatabase.beginTransaction();
    }

    /**
     * Begins a transaction in IMMEDIATE mode. Transactions can be nested. When
     * the outer transaction is ended all of the work done in that transaction
     * and all of the nested transactions will be committed or rolled back. The
     * changes will be rolled back if any transaction is ended without being
     * marked as clean (by calling setTransactionSuccessful). Otherwise they
     * will be committed.
     * </p><p>
     * Here is the standard idiom for transactions:
     * </p>
     * <pre>
     *   db.beginTransactionNonExclusive();
     *   try {
     *     ...
     *     db.setTransactionSuccessful();
     *   } finally {
     *     db.endTransaction();
     *   }
     * </pre>
     *
     * @see #beginTransaction()
     * @see #endTransaction()
     */
    public void beginTransactionNonExclusive() {
        sDatabase.beginTransactionNonExclusive();
    }

    /**
     * Begins a transaction in EXCLUSIVE mode.
     * <p>
     * Transactions can be nested.
     * When the outer transaction is ended all of
     * the work done in that transaction and all of the nested transactions will be committed or
     * rolled back. The changes will be rolled back if any transaction is ended without being
     * marked as clean (by calling setTransactionSuccessful). Otherwise they will be committed.
     * </p><p>
     * Here is the standard idiom for transactions:
     * </p>
     * <pre>
     *   db.beginTransactionWithListener(listener);
     *   try {
     *     ...
     *     db.setTransactionSuccessful();
     *   } finally {
     *     db.endTransaction();
     *   }
     * </pre>
     *
     * @see #beginTransactionWithListenerNonExclusive(SQLiteTransactionListener)
     * @see #beginTransaction()
     * @see #endTransaction()
     *
     * @param transactionListener listener that should be notified when the transaction begins,
     *            commits, or is rolled back.
     */
    public void beginTransactionWithListener(SQLiteTransactionListener transactionListener) {
        sDatabase.beginTransactionWithListener(transactionListener);
    }

    /**
     * Begins a transaction in IMMEDIATE mode. Transactions can be nested. When
     * the outer transaction is ended all of the work done in that transaction
     * and all of the nested transactions will be committed or rolled back. The
     * changes will be rolled back if any transaction is ended without being
     * marked as clean (by calling setTransactionSuccessful). Otherwise they
     * will be committed.
     * </p><p>
     * Here is the standard idiom for transactions:
     * </p>
     * <pre>
     *   db.beginTransactionWithListenerNonExclusive(listener);
     *   try {
     *     ...
     *     db.setTransactionSuccessful();
     *   } finally {
     *     db.endTransaction();
     *   }
     * </pre>
     *
     * @see #beginTransactionNonExclusive()
     * @see #beginTransactionWithListener(SQLiteTransactionListener)
     * @see #endTransaction()
     *
     * @param transactionListener listener that should be notified when the
     *            transaction begins, commits, or is rolled back.
     */
    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener
                                                                 transactionListener) {
        sDatabase.beginTransactionWithListenerNonExclusive(transactionListener);
    }

    /**
     * End a transaction. See beginTransaction for notes about how to use this and when transactions
     * are committed and rolled back.
     *
     * @see #beginTransaction()
     */
    public void endTransaction() {
        sDatabase.endTransaction();
    }

    /**
     * Marks the current transaction as successful. Do not do any more database work between
     * calling this and calling endTransaction. Do as little non-database work as possible in that
     * situation too. If any errors are encountered between this and endTransaction the transaction
     * will still be committed.
     */
    public void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    /**
     * is there a pending transaction?
     */
    public boolean inTransaction() {
        return sDatabase.inTransaction();
    }

    /**
     * Query the given table, returning a Cursor over the result set.
     */
    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy,
                        String limit) {
        return sDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit);
    }

    /**
     * Query the given table, returning a Cursor over the result set, with support for cancellation.
     */
    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy,
                        String limit, CancellationSignal cancellationSignal) {
        return sDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, limit, cancellationSignal);
    }

    /**
     * Query the given table, returning a Cursor over the result set.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return sDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Query the given table, returning a Cursor over the result set.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return sDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit);
    }

    /**
     * query with raw sql
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return sDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * Query the database with a raw SQL statement, with support for cancellation. If the SQL
     * statement contains parameter placeholders, the selectionArgs are substituted for them.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        return sDatabase.rawQuery(sql, selectionArgs, cancellationSignal);
    }

    /**
     * inserts a record
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return sDatabase.insert(table, nullColumnHack, values);
    }

    /**
     * Convenience method for replacing a row in the database.
     */
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return sDatabase.replace(table, nullColumnHack, initialValues);
    }

    /**
     * deletes records
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return sDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * updates records
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return sDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * execute a sql string
     */
    public void execSQL(String sql) throws SQLException {
        sDatabase.execSQL(sql);
    }

    /**
     * execute a sql string with arguments
     */
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        sDatabase.execSQL(sql, bindArgs);
    }

    /**
     * Currently open?
     */
    public boolean isOpen() {
        return sDatabase.isOpen();
    }

    /**
     * Close the database
     */
    public synchronized void close() {
        // A second close on the same instance throws, so the shared count never drops twice for
        // one open.
        if (!mIsOpened) {
            throw  new IllegalStateException("This instance was already closed");
        }

        closeDatabase();
        mIsOpened = false;
    }

    /**
     * Only the last open instance actually closes the database. Closing earlier ones leaves it
     * open for the rest. Locked on the class like getInstance, so no thread opens an instance
     * between the count reaching 0 and the close.
     */
    private static synchronized void closeDatabase() {
        if (sOpenCounter.decrementAndGet() == 0) {
            sDatabase.close();
        }
    }
}
