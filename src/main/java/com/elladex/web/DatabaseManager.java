package com.elladex.web;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database: the purchase table (created with the database) and the tables
 * MainActivity makes itself. Rows are read as maps of column name to text. close() (inherited)
 * closes the database; the next call opens it again.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /** File name of the database */
    private static final String DATABASE_NAME = "app.db";

    /** Schema version */
    private static final int DATABASE_VERSION = 1;

    /** Context for the table and column names */
    private final Context context;

    /**
     * @param context any context
     */
    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** Creates the purchase table; pending starts at 0 so new rows count as unconsumed. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String text = "\"%s\" TEXT";
        String[] fieldDefs = new String[] {
                String.format("\"%s\" INTEGER PRIMARY KEY AUTOINCREMENT",
                        context.getString(R.string.local_pref_id_column_key)),
                String.format(text, context.getString(R.string.local_pref_product_id_column_key)),
                String.format(text, context.getString(R.string.local_pref_hash_column_key)),
                // times compare as numbers (PurchaseRecordDao.findRecords)
                String.format("\"%s\" INTEGER", context.getString(R.string.local_pref_time_column_key)),
                String.format(text, context.getString(R.string.local_pref_code_column_key)),
                String.format(text, context.getString(R.string.local_pref_seller_column_key)),
                String.format(text, context.getString(R.string.local_pref_consumed_column_key)),
                String.format("\"%s\" TEXT DEFAULT 0",
                        context.getString(R.string.local_pref_pending_column_key)),
                String.format(text, context.getString(R.string.local_pref_cancelled_column_key)),
                // the four columns StorageBase reads by id: token, signature, state, order key
                String.format(text, context.getString(2131492902)),
                String.format(text, context.getString(2131492905)),
                String.format(text, context.getString(2131492907)),
                String.format(text, context.getString(2131492909)),
        };
        db.execSQL(createSql(context.getString(R.string.local_pref_table_key), fieldDefs));
    }

    /** Version 1 is the only schema: nothing to upgrade. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads rows of a table.
     * @param table table name
     * @param columns columns to read, null for all
     * @param selection WHERE clause with ? placeholders, or null
     * @param args values of the placeholders, or null
     * @param groupBy GROUP BY clause, or null
     * @param having HAVING clause, or null
     * @param orderBy ORDER BY clause, or null
     * @param limit most rows to read, 0 for no limit
     * @return a list of HashMap&lt;String, String&gt; rows (column name to text); empty when the
     *         query fails, for example when the table is missing
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List query(String table, String[] columns, String selection, String[] args,
            String groupBy, String having, String orderBy, int limit) {
        List rows = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().query(table, columns, selection, args, groupBy, having,
                    orderBy, limit > 0 ? String.valueOf(limit) : null);
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            rows.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Inserts a row.
     * @param table table name
     * @param values column name to value
     * @return the new row id, or -1 on failure
     */
    public long insert(String table, HashMap<String, String> values) {
        return getWritableDatabase().insert(table, null, toContentValues(values));
    }

    /**
     * Updates rows.
     * @param table table name
     * @param values column name to new value
     * @param where WHERE clause with ? placeholders, or null for all rows
     * @param args values of the placeholders
     * @return the number of rows changed
     */
    public int update(String table, HashMap<String, String> values, String where, String[] args) {
        return getWritableDatabase().update(table, toContentValues(values), where, args);
    }

    /**
     * Deletes rows.
     * @param table table name
     * @param where WHERE clause with ? placeholders, or null for all rows
     * @param args values of the placeholders
     * @return the number of rows deleted
     */
    public int delete(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args);
    }

    /**
     * Creates a table unless it exists.
     * @param table table name
     * @param fieldDefs column definitions, e.g. "id INTEGER PRIMARY KEY"
     */
    public void createTable(String table, String[] fieldDefs) {
        getWritableDatabase().execSQL(createSql(table, fieldDefs));
    }

    /**
     * Drops a table if it exists.
     * @param table table name
     */
    public void dropTable(String table) {
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + quote(table));
    }

    /** CREATE TABLE IF NOT EXISTS "table" (defs). */
    private static String createSql(String table, String[] fieldDefs) {
        return "CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + TextUtils.join(", ", fieldDefs) + ")";
    }

    /** A name in double quotes. */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The map as ContentValues. */
    private static ContentValues toContentValues(HashMap<String, String> values) {
        ContentValues content = new ContentValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            content.put(entry.getKey(), entry.getValue());
        }
        return content;
    }
}
