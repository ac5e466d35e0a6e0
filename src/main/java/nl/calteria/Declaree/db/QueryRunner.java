/*
 * Builds and runs SQLite insert, update, insert-or-update, delete and select statements through
 * chained builder objects that all write into one set of fields on the enclosing runner. Each
 * entry method (save, update, saveOrUpdate, delete, get) records the table and returns a builder.
 * Value and where builders then fill the shared ContentValues, clause text and argument list, and
 * run() on the last builder reaches the private update, delete or get helpers or an insert. Object
 * variants take one item or a list and let a resolver fill the values and clause for each item in
 * turn, collecting one result per item. Since every builder writes to the same runner fields, a
 * statement should be run before the next one is begun on that runner, or the later entry call
 * replaces the table and values.
 */
package nl.calteria.Declaree.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryRunner {
    private static final String BEGIN_GROUP = "(";
    private static final String OR = " OR ";
    /**
     * Maps a Java type to a resolver; it is written only through addDefaultResolver, and a second
     * put for the same type replaces the first.
     */
    private static final Map<Class<?>, Resolver<?>> DEFAULT_RESOLVERS = new HashMap<>();
    /**
     * Appended right after a column name, so equalsTo("id", 5) adds "id=?" and binds "5" as the
     * matching argument.
     */
    private static final String EQUAL = "=?";
    private static final String NOT_EQUAL = "!=?";
    private static final String AND = " AND ";
    private static final String END_GROUP = ")";
    private final SQLiteDatabase mDatabase;
    /**
     * Column values for the next insert or update; each new ValuesBuilder replaces it with an
     * empty ContentValues.
     */
    private ContentValues mValues;

    /**
     * Selection text without the WHERE keyword; null or empty is passed on as null, which affects
     * every row of the table.
     */
    private StringBuilder mWhereClause;
    /**
     * Positional arguments, one per "?" in mWhereClause, kept in the order the conditions were
     * appended.
     */
    private ArrayList<String> mWhereArg = new ArrayList<>();
    /**
     * Select settings handed unchanged to SQLiteDatabase.query; null means all columns, no
     * grouping, no having, no ordering and no limit.
     */
    private String[] mGetColumns;
    private boolean mDistinct = false;
    private String mHaving;
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    /**
     * Set by every entry method and read by all helpers and runnables when they run.
     */
    private String mTable;

    public QueryRunner(@NonNull SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Synchronized on the class because the map is a plain HashMap shared by all runners.
     */
    public static synchronized <T> void addDefaultResolver(Class<T> type, Resolver<T> resolver) {
        DEFAULT_RESOLVERS.put(type, resolver);
    }

    public SaveBuilder save(@NonNull String table) {
        mTable = table;
        return new SaveBuilder();
    }

    public UpdateBuilder update(@NonNull String table) {
        mTable = table;
        return new UpdateBuilder();
    }

    /**
     * Turns an empty clause, argument list or value set into null before calling
     * SQLiteDatabase.update, and returns its count of changed rows widened to long.
     */
    private long update() {
        String where = null;
        if (mWhereClause != null && mWhereClause.length() > 0) {
            where = mWhereClause.toString();
        }
        String[] args = null;
        if (mWhereArg.size() > 0) {
            args = mWhereArg.toArray(new String[mWhereArg.size()]);
        }
        ContentValues values = null;
        if (mValues != null && mValues.size() > 0) {
            values = mValues;
        }
        return mDatabase.update(mTable, values, where, args);
    }

    public SaveOrUpdateBuilder saveOrUpdate(@NonNull String table) {
        mTable = table;
        return new SaveOrUpdateBuilder();
    }

    public DeleteBuilder delete(@NonNull String table) {
        mTable = table;
        return new DeleteBuilder();
    }

    /**
     * Returns the number of rows deleted; with no clause the null selection deletes all rows of
     * mTable.
     */
    private long delete() {
        String where = null;
        if (mWhereClause != null && mWhereClause.length() > 0) {
            where = mWhereClause.toString();
        }
        String[] args = null;
        if (mWhereArg.size() > 0) {
            args = mWhereArg.toArray(new String[mWhereArg.size()]);
        }
        return mDatabase.delete(mTable, where, args);
    }

    public GetBuilder get(@NonNull String table) {
        mTable = table;
        // A get without where() reads every row, whatever clause an earlier statement left.
        mWhereClause = null;
        mWhereArg.clear();
        return new GetBuilder();
    }

    /**
     * Wraps the platform cursor without reading it; the object runnables close it themselves,
     * while the cursor() path hands it to the caller still open.
     */
    private Cursor get() {
        String where = null;
        if (mWhereClause != null && mWhereClause.length() > 0) {
            where = mWhereClause.toString();
        }
        String[] args = null;
        if (mWhereArg.size() > 0) {
            args = mWhereArg.toArray(new String[mWhereArg.size()]);
        }
        return new Cursor(mDatabase.query(mDistinct, mTable, mGetColumns, where, args, mGroupBy,
                mHaving, mOrderBy, mLimit));
    }

    /**
     * Runs the statement directly with its bind arguments, without reading or changing any builder
     * state.
     */
    public void execSQL(String sql, Object... bindArgs) {
        mDatabase.execSQL(sql, bindArgs);
    }

    /**
     * Joins the save, where, delete and read callbacks so that one implementation can serve every
     * object builder in this class.
     */
    public interface Resolver<ResultType> extends GetResolver<ResultType>,
            UpdateResolver<ResultType>, DeleteResolver<ResultType> {
        @Override
        void save(ValuesQuery query, ResultType item);

        @Override
        void updateOn(WhereQuery query, ResultType item);

        @Override
        void deleteOn(WhereQuery query, ResultType item);

        @Override
        ResultType get(Cursor cursor);
    }

    /**
     * Reads columns by name, looking up the index again on each call.
     */
    public static class Cursor {

        public android.database.Cursor mCursor;

        public Cursor(@NonNull android.database.Cursor cursor) {
            mCursor = cursor;
        }

        public boolean moveToNext() {
            return mCursor.moveToNext();
        }

        public boolean moveToFirst() {
            return mCursor.moveToFirst();
        }

        public boolean moveToLast() {
            return mCursor.moveToLast();
        }

        public boolean moveToPrevious() {
            return mCursor.moveToPrevious();
        }

        public long getLong(String column) {
            // getColumnIndex gives -1 for a column not in the result, and that index is passed on
            // unchanged.
            int index = mCursor.getColumnIndex(column);
            return mCursor.getLong(index);
        }

        public int getInt(String column) {
            int index = mCursor.getColumnIndex(column);
            return mCursor.getInt(index);
        }

        public double getDouble(String column) {
            int index = mCursor.getColumnIndex(column);
            return mCursor.getDouble(index);
        }

        public float getFloat(String column) {
            int index = mCursor.getColumnIndex(column);
            return mCursor.getFloat(index);
        }

        public String getString(String column) {
            int index = mCursor.getColumnIndex(column);
            return mCursor.getString(index);
        }

        /**
         * Booleans are stored as 0 or 1 by value(column, boolean) and by the Boolean equalsTo and
         * notEqualsTo overloads; any other stored integer, for example 2, throws
         * IllegalArgumentException.
         */
        public boolean getBoolean(String column) {
            long boolValue = getInt(column);
            boolean result;
            if (boolValue == 0) {
                result = false;
            } else if (boolValue == 1) {
                result = true;
            } else {
                throw new IllegalArgumentException("value in table is not 0 or 1");
            }
            return result;
        }

        public int getCount() {
            return mCursor.getCount();
        }

        /**
         * Releases the wrapped cursor; the object-reading runnables call this in a finally block
         * so it happens even when a resolver throws.
         */
        public void close() {
            mCursor.close();
        }

        /**
         * Returns the same object that is held in the public mCursor field.
         */
        public android.database.Cursor getWrappedCursor() {
            return mCursor;
        }
    }

    /**
     * Forwards run() to the runnable it wraps, so any builder in a chain can end it. For example,
     * a WhereBuilder made by where() on a ValuesBuilder from update().content() runs the
     * UpdateRunnable at the end of that chain.
     */
    private class RunnableBuilder<ReturnType> implements Runnable<ReturnType> {
        private Runnable<ReturnType> mRunnable;

        public RunnableBuilder(Runnable<ReturnType> runnable) {
            mRunnable = runnable;
        }

        @Override
        public ReturnType run() {
            return mRunnable.run();
        }
    }

    /**
     * The last step of a statement, which returns its result; inside this class the name hides
     * java.lang.Runnable.
     */
    public interface Runnable<ReturnType> {
        ReturnType run();
    }

    /**
     * The view of a where builder handed to resolvers, so they can set an item's row condition.
     */
    public interface WhereQuery<ResultType> {
        WhereQuery<ResultType> clause(String whereClause);

        WhereQuery<ResultType> args(@NonNull String... args);

        WhereQuery<ResultType> or();

        WhereQuery<ResultType> equalsTo(String column, String value);

        WhereQuery<ResultType> equalsTo(String column, int value);

        WhereQuery<ResultType> equalsTo(String column, long value);

        WhereQuery<ResultType> equalsTo(String column, float value);

        WhereQuery<ResultType> equalsTo(String column, double value);

        WhereQuery<ResultType> equalsTo(String column, Boolean value);

        WhereQuery<ResultType> notEqualsTo(String column, String value);

        WhereQuery<ResultType> notEqualsTo(String column, int value);

        WhereQuery<ResultType> notEqualsTo(String column, long value);

        WhereQuery<ResultType> notEqualsTo(String column, float value);

        WhereQuery<ResultType> notEqualsTo(String column, double value);

        WhereQuery<ResultType> notEqualsTo(String column, Boolean value);

        WhereQuery<ResultType> beginGroup();

        WhereQuery<ResultType> endGroup();
    }

    public class WhereBuilder<ResultType> extends RunnableBuilder<ResultType> implements WhereQuery<ResultType> {

        /**
         * Starts every where builder with an empty clause and no arguments; because the object
         * runnables make a new one per item, one item's condition never carries over to the next.
         */
        public WhereBuilder(Runnable<ResultType> runnable) {
            super(runnable);
            mWhereClause = new StringBuilder();
            mWhereArg.clear();
        }

        @Override
        public WhereBuilder<ResultType> clause(String whereClause) {
            // Replaces all text built so far but keeps the argument list, so clause("a=? AND
            // b=?").args("1", "2") pairs each "?" with its value.
            mWhereClause = new StringBuilder(whereClause);
            return this;
        }

        @Override
        public WhereBuilder<ResultType> args(@NonNull String... args) {
            // Drops arguments that earlier equalsTo or notEqualsTo calls added, so args() should
            // hold every value for the final clause text.
            mWhereArg.clear();
            mWhereArg.addAll(Arrays.asList(args));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, String value) {
            addEqual(EQUAL, column, value);
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, int value) {
            // Numbers are bound as their decimal text, so 42 becomes the argument "42".
            addEqual(EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, long value) {
            addEqual(EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, float value) {
            addEqual(EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, double value) {
            addEqual(EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> equalsTo(String column, Boolean value) {
            // The Boolean is unboxed, so a null value throws NullPointerException; true binds "1"
            // and false binds "0".
            addEqual(EQUAL, column, String.valueOf(value ? 1 : 0));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, String value) {
            addEqual(NOT_EQUAL, column, value);
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, int value) {
            addEqual(NOT_EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, long value) {
            addEqual(NOT_EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, float value) {
            addEqual(NOT_EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, double value) {
            addEqual(NOT_EQUAL, column, String.valueOf(value));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> notEqualsTo(String column, Boolean value) {
            addEqual(NOT_EQUAL, column, String.valueOf(value ? 1 : 0));
            return this;
        }

        @Override
        public WhereBuilder<ResultType> or() {
            // On an empty clause this does nothing, so an or() before the first condition leaves
            // no stray OR.
            if (mWhereClause.length() != 0) {
                mWhereClause.append(OR);
            }
            return this;
        }

        @Override
        public WhereBuilder<ResultType> beginGroup() {
            // Parentheses are appended as given, with no AND or OR added in front.
            mWhereClause.append(BEGIN_GROUP);
            return this;
        }

        @Override
        public WhereBuilder<ResultType> endGroup() {
            mWhereClause.append(END_GROUP);
            return this;
        }

        // Conditions are joined with AND unless the clause was just ended by or()
        private void addEqual(String equal, String column, String value) {
            // For example, equalsTo("a", 1).equalsTo("b", 2) builds "a=? AND b=?", while
            // equalsTo("a", 1).or().equalsTo("b", 2) builds "a=? OR b=?", and both bind the
            // arguments "1" and "2".
            if (mWhereClause.length() != 0 && !mWhereClause.toString().endsWith(OR)) {
                mWhereClause.append(AND);
            }
            mWhereClause.append(column);
            mWhereClause.append(equal);
            mWhereArg.add(value);
        }
    }

    public interface ValuesQuery<ResultType> {
        ValuesQuery<ResultType> value(String column, String value);

        ValuesQuery<ResultType> value(String column, int value);

        ValuesQuery<ResultType> value(String column, long value);

        ValuesQuery<ResultType> value(String column, float value);

        ValuesQuery<ResultType> value(String column, double value);

        ValuesQuery<ResultType> value(String column, boolean value);

        ValuesQuery<ResultType> values(ContentValues values);
    }

    /**
     * The view given to resolvers and to content() callers for setting column values, which all go
     * into the runner's mValues.
     */
    public class ValuesBuilder<ResultType> extends RunnableBuilder<ResultType> implements ValuesQuery<ResultType> {

        public ValuesBuilder(Runnable<ResultType> runnable) {
            super(runnable);
            // Each new values builder clears mValues, so each item in an object runnable is
            // written with only the columns its resolver set.
            mValues = new ContentValues();
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, String value) {
            mValues.put(column, value);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, int value) {
            mValues.put(column, value);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, long value) {
            mValues.put(column, value);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, float value) {
            mValues.put(column, value);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, double value) {
            mValues.put(column, value);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> value(String column, boolean value) {
            // Stored as 1 or 0 so that Cursor.getBoolean can read it back.
            mValues.put(column, value ? 1 : 0);
            return this;
        }

        @Override
        public ValuesBuilder<ResultType> values(ContentValues values) {
            // Columns already set are overwritten by those in the given values; the others are
            // kept.
            mValues.putAll(values);
            return this;
        }

        /**
         * The where builder wraps this builder, so its run() passes through here to the statement;
         * values set before where() stay because WhereBuilder resets only the clause and
         * arguments.
         */
        public WhereBuilder<ResultType> where() {
            return new WhereBuilder<>(this);
        }
    }

    /**
     * Copies the given item or items into its own list when built, and the subclasses loop over
     * that list in order.
     */
    private abstract class ObjectsRunnable<T, ResultType> implements Runnable<ResultType> {
        private List<T> mItems = new ArrayList<>();

        public ObjectsRunnable(T item) {
            mItems.add(item);
        }

        public ObjectsRunnable(List<T> items) {
            mItems.addAll(items);
        }

        protected List<T> getItems() {
            return mItems;
        }
    }

    public interface GetResolver<ResultType> {
        ResultType get(Cursor cursor);
    }

    /**
     * Yields the last row of the result, or null when there is no resolver or no row.
     */
    private class GetLastObjectsRunnable<T> implements Runnable<T> {

        protected GetResolver<T> mResolver;

        public GetLastObjectsRunnable(GetResolver<T> resolver) {
            mResolver = resolver;
        }

        @Override
        public T run() {
            T result = null;
            if (mResolver != null) {
                Cursor cursor = get();
                try {
                    // moveToLast returns false on an empty result, which leaves the result null
                    // without calling the resolver.
                    if (cursor.moveToLast()) {
                        result = mResolver.get(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Yields the first row of the result, or null when there is no resolver or no row.
     */
    private class GetFirstObjectsRunnable<T> implements Runnable<T> {

        protected GetResolver<T> mResolver;

        public GetFirstObjectsRunnable(GetResolver<T> resolver) {
            mResolver = resolver;
        }

        @Override
        public T run() {
            T result = null;
            if (mResolver != null) {
                Cursor cursor = get();
                try {
                    if (cursor.moveToFirst()) {
                        result = mResolver.get(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * Yields one object per row, in cursor order; the list is empty when there is no resolver or
     * no row.
     */
    private class GetObjectsRunnable<T> implements Runnable<List<T>> {

        protected GetResolver<T> mResolver;

        public GetObjectsRunnable(GetResolver<T> resolver) {
            mResolver = resolver;
        }

        @Override
        public List<T> run() {
            List<T> result = new ArrayList<>();
            if (mResolver != null) {
                Cursor cursor = get();
                try {
                    while (cursor.moveToNext()) {
                        result.add(mResolver.get(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }

    public class GetResolverBuilder<T> {
        /**
         * The resolver is called once for each row that the later get returns.
         */
        public GetQueryBuilder<List<T>> withResolver(GetResolver<T> resolver) {
            return new GetQueryBuilder<>(new GetObjectsRunnable<>(resolver));
        }
    }

    /**
     * Reads only the first, or with last set the last, matching row.
     */
    public class GetObjectResolverBuilder<T> {
        /**
         * True selects the last matching row, false the first.
         */
        private final boolean mLast;

        public GetObjectResolverBuilder(boolean last) {
            mLast = last;
        }

        public GetQueryBuilder<T> withResolver(GetResolver<T> resolver) {
            if (mLast) {
                return new GetQueryBuilder<>(new GetLastObjectsRunnable<>(resolver));
            }
            return new GetQueryBuilder<>(new GetFirstObjectsRunnable<>(resolver));
        }
    }

    public class GetQueryBuilder<ResultType> extends RunnableBuilder<ResultType> {

        private GetResolver<ResultType> resolver;

        public GetQueryBuilder(Runnable<ResultType> runnable) {
            super(runnable);
        }

        /**
         * Distinct, columns, having, group by, order by and limit are written to the runner fields
         * and read when get() runs.
         */
        public GetQueryBuilder<ResultType> distinct(boolean distinct) {
            mDistinct = distinct;
            return this;
        }

        public GetQueryBuilder<ResultType> columns(String... columns) {
            mGetColumns = columns;
            return this;
        }

        /**
         * Without this call the get runs with no selection, because get(table) cleared the clause.
         */
        public WhereBuilder<ResultType> where() {
            return new WhereBuilder<>(this);
        }

        public GetQueryBuilder<ResultType> having(String having) {
            mHaving = having;
            return this;
        }

        public GetQueryBuilder<ResultType> groupBy(String groupBy) {
            mGroupBy = groupBy;
            return this;
        }

        public GetQueryBuilder<ResultType> orderBy(String orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        /**
         * Passed on as the text of the SQL LIMIT, for example "10".
         */
        public GetQueryBuilder<ResultType> limit(String limit) {
            mLimit = limit;
            return this;
        }
    }

    /**
     * Returns the open cursor from get(); the caller must close it.
     */
    private class GetRunnable implements Runnable<Cursor> {
        @Override
        public Cursor run() {
            return get();
        }
    }

    public class GetBuilder {
        public GetQueryBuilder<Cursor> cursor() {
            return new GetQueryBuilder<>(new GetRunnable());
        }

        /**
         * The class argument only fixes the type T and is not otherwise read.
         */
        public <T> GetResolverBuilder<T> objects(@NonNull Class<T> object) {
            return new GetResolverBuilder<>();
        }

        public <T> GetObjectResolverBuilder<T> firstObject(@NonNull Class<T> object) {
            return new GetObjectResolverBuilder<>(false);
        }

        public <T> GetObjectResolverBuilder<T> lastObject(@NonNull Class<T> object) {
            return new GetObjectResolverBuilder<>(true);
        }
    }

    /**
     * Lets a resolver set the row condition for one item being deleted.
     */
    public interface DeleteResolver<ResultType> {
        void deleteOn(WhereQuery query, ResultType item);
    }

    public class DeleteObjectsRunnable<T> extends ObjectsRunnable<T, List<Long>> {

        protected DeleteResolver<T> mResolver;

        public DeleteObjectsRunnable(T item) {
            super(item);
        }

        public DeleteObjectsRunnable(List<T> items) {
            super(items);
        }

        /**
         * For each item a fresh where builder, with its clause cleared, goes to the resolver
         * before delete() runs, so the result holds one deleted-row count per item in list order;
         * without a resolver the list is empty.
         */
        @Override
        public List<Long> run() {
            List<Long> result = new ArrayList<>();
            if (mResolver != null) {
                for (T item : getItems()) {
                    mResolver.deleteOn(new WhereBuilder<>(this), item);
                    long row = delete();
                    result.add(row);
                }
            }
            return result;
        }

        /**
         * Must be called before run(); otherwise run() deletes nothing and returns an empty list.
         */
        public DeleteObjectsRunnable<T> withResolver(DeleteResolver<T> resolver) {
            mResolver = resolver;
            return this;
        }
    }

    public class DeleteRunnable implements Runnable<Long> {
        @Override
        public Long run() {
            return delete();
        }
    }

    public class DeleteBuilder {
        public WhereBuilder<Long> where() {
            return new WhereBuilder<>(new DeleteRunnable());
        }

        public <T> DeleteObjectsRunnable<T> object(@NonNull T object) {
            return new DeleteObjectsRunnable<>(object);
        }

        public <T> DeleteObjectsRunnable<T> objects(@NonNull List<T> objects) {
            return new DeleteObjectsRunnable<>(objects);
        }
    }

    public class SaveOrUpdateObjectsRunnable<T> extends UpdateObjectsRunnable<T> {

        public SaveOrUpdateObjectsRunnable(T item) {
            super(item);
        }

        public SaveOrUpdateObjectsRunnable(List<T> items) {
            super(items);
        }

        @Override
        public List<Long> run() {
            List<Long> result = new ArrayList<>();
            if (mResolver != null) {
                for (T item : getItems()) {
                    // The item's condition is set first and its values next; the two builders
                    // reset different fields, so neither step undoes the other.
                    mResolver.updateOn(new WhereBuilder<>(this), item);
                    mResolver.save(new ValuesBuilder<>(this), item);
                    long row = update();
                    // No existing row matched, so insert a new one
                    if (row == 0) {
                        row = mDatabase.insert(mTable, null, mValues);
                    }
                    result.add(row);
                }
            }
            return result;
        }
    }

    public class SaveOrUpdateRunnable implements Runnable<Long> {
        @Override
        public Long run() {
            // Updates with the values and clause already set, and inserts the same values when no
            // row matched.
            long result = update();
            if (result == 0) {
                result = mDatabase.insert(mTable, null, mValues);
            }
            return result;
        }
    }

    public class SaveOrUpdateBuilder {
        /**
         * Setting a condition through where() on the returned builder chooses which rows the
         * update may change before the insert is tried.
         */
        public ValuesBuilder<Long> content() {
            return new ValuesBuilder<>(new SaveOrUpdateRunnable());
        }

        public <T> SaveOrUpdateObjectsRunnable<T> object(@NonNull T object) {
            return new SaveOrUpdateObjectsRunnable<>(object);
        }

        public <T> SaveOrUpdateObjectsRunnable<T> objects(@NonNull List<T> objects) {
            return new SaveOrUpdateObjectsRunnable<>(objects);
        }
    }

    /**
     * Extends the save callback, so an update resolver provides both the row condition and the new
     * values.
     */
    public interface UpdateResolver<ResultType> extends SaveResolver<ResultType> {
        void updateOn(WhereQuery query, ResultType item);
    }

    public class UpdateObjectsRunnable<T> extends ObjectsRunnable<T, List<Long>> {

        protected UpdateResolver<T> mResolver;

        public UpdateObjectsRunnable(T item) {
            super(item);
        }

        public UpdateObjectsRunnable(List<T> items) {
            super(items);
        }

        /**
         * Per item: a fresh clause from updateOn, fresh values from save, then update(); the list
         * holds each item's changed-row count, and is empty without a resolver.
         */
        @Override
        public List<Long> run() {
            List<Long> result = new ArrayList<>();
            if (mResolver != null) {
                for (T item : getItems()) {
                    mResolver.updateOn(new WhereBuilder<>(this), item);
                    mResolver.save(new ValuesBuilder<>(this), item);
                    long row = update();
                    result.add(row);
                }
            }
            return result;
        }

        /**
         * Returns this runnable so the chain can end with run(); without a resolver, run() changes
         * nothing.
         */
        public UpdateObjectsRunnable<T> withResolver(UpdateResolver<T> resolver) {
            mResolver = resolver;
            return this;
        }
    }

    public class UpdateRunnable implements Runnable<Long> {
        @Override
        public Long run() {
            // Returns the number of rows changed, using whatever clause and arguments the runner
            // holds.
            return update();
        }
    }

    public class UpdateBuilder {
        public ValuesBuilder<Long> content() {
            return new ValuesBuilder<>(new UpdateRunnable());
        }

        public <T> UpdateObjectsRunnable<T> object(@NonNull T object) {
            return new UpdateObjectsRunnable<>(object);
        }

        public <T> UpdateObjectsRunnable<T> objects(@NonNull List<T> objects) {
            return new UpdateObjectsRunnable<>(objects);
        }
    }

    /**
     * Lets a resolver write an item's columns into the values builder it is given.
     */
    public interface SaveResolver<T> {
        void save(ValuesQuery query, T item);
    }

    public class SaveObjectsRunnable<T> extends ObjectsRunnable<T, List<Long>> {

        private SaveResolver<T> mResolver;

        public SaveObjectsRunnable(T item) {
            super(item);
        }

        public SaveObjectsRunnable(List<T> items) {
            super(items);
        }

        @Override
        public List<Long> run() {
            List<Long> result = new ArrayList<>();
            if (mResolver != null) {
                for (T item : getItems()) {
                    // Each item gets an empty values builder, then its row is inserted; insert
                    // returns the new row id, or -1 on failure.
                    mResolver.save(new ValuesBuilder<>(this), item);
                    long row = mDatabase.insert(mTable, null, mValues);
                    result.add(row);
                }
            }
            return result;
        }

        /**
         * Must be set before run(); without it run() inserts nothing and returns an empty list.
         */
        public SaveObjectsRunnable<T> withResolver(SaveResolver<T> resolver) {
            mResolver = resolver;
            return this;
        }
    }

    private class SaveRunnable implements Runnable<Long> {
        @Override
        public Long run() {
            // Inserts mValues as one new row; the where clause plays no part in an insert.
            return mDatabase.insert(mTable, null, mValues);
        }
    }

    public class SaveBuilder {
        /**
         * Values set on the returned builder form the row that run() inserts.
         */
        public ValuesBuilder<Long> content() {
            return new ValuesBuilder<>(new SaveRunnable());
        }

        public <T> SaveObjectsRunnable<T> object(@NonNull T object) {
            return new SaveObjectsRunnable<>(object);
        }

        public <T> SaveObjectsRunnable<T> objects(@NonNull List<T> objects) {
            return new SaveObjectsRunnable<>(objects);
        }
    }

}
