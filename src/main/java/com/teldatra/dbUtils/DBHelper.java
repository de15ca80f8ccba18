package com.teldatra.dbUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Process-wide singleton over one SQLite file; all DBManager instances share it, its cached
 * connection and its lock object.
 */
public class DBHelper extends SQLiteOpenHelper {

	public static boolean operateIng = false;
	public static final String DATABASE_NAME = "YISIDB";
	public static final int DATABASE_VERSION = 1; // 版本
	public static DBHelper dbHelper;
	private SQLiteDatabase sdb;
	private static Object lock;

	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	private DBHelper(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The lock object is created together with the first instance, so getLock() returns null until
	 * getInstance has run once; after that it stays for the life of the process.
	 */
	public static DBHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
			lock = new Object();
		}
		return dbHelper;
	}

	public Object getLock() {
		return lock;
	}

	public SQLiteDatabase getDB() {
		if (sdb == null) {
			sdb = getWritableDatabase();
		}
		return sdb;
	}

	/**
	 * Closes the cached connection; the shared lock stays, and getDB opens the file again, so a
	 * DBManager made after this works as before.
	 */
	public void closedDB() {
		if (sdb != null) {
			sdb.close();
			sdb = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the database handed in during creation so getDB reuses it instead of opening a
		// second one.
		this.sdb = db;
	}

	/**
	 * A null db falls back to the writable database; all statements run in one transaction, so
	 * they commit together.
	 */
	public void createTables(SQLiteDatabase db, Class<?>... tables) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ArrayList<String> sqls = createTableSqls(tables);
		db.beginTransaction();
		try {
			for (String sql : sqls) {
				db.execSQL(sql);
				System.out.println("createTables:" + sql);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String createTableSql(Class<?> table) {
		if(table == null){
			return "";
		}
		RefClass<?> ref = new RefClass(table);
		SqlTempleBuilder builder = new SqlTempleBuilder(ref);
		return builder.createTableSql();
	}

	/**
	 * A null varargs array gives an empty list; a null element gives an empty SQL string.
	 */
	public ArrayList<String> createTableSqls(Class<?>... tables) {
		if (tables == null) {
			return new ArrayList<String>();
		}
		ArrayList<String> creates = new ArrayList<String>(64);
		for (Class<?> table : tables) {
			creates.add(createTableSql(table));
		}
		return creates;
	}
}
