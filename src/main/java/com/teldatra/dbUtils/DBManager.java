/*
 * Reads and writes beans of one class in the shared SQLite database. The constructors take the
 * process-wide DBHelper and its cached connection, and the class constructor also builds the
 * RefClass and SqlTempleBuilder that turn beans into SQL text. Every operation synchronizes on the
 * helper's shared lock and sets the static operateIng flag while it runs, so work from all
 * managers in the process goes one call at a time. Query methods get a WHERE or LIMIT tail from
 * the builder, put SELECT * FROM the table in front of it, and map the cursor rows back into new
 * beans by field type. The constructor without a class leaves ref and sqlBuilder null, so insert,
 * query and delete need the other one.
 */
package com.teldatra.dbUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * <li>说明：</li>
 * 
 * 主要用来查询，增加，更新，删除数据
 * 
 * @param <A>
 */
public class DBManager<A> {

	/**
	 * Reflection data for the bean class; null with the class-less constructor and after
	 * closeDBManager.
	 */
	private RefClass<A> ref;
	/**
	 * Connection shared with every other manager through DBHelper's cache; this class never closes
	 * it.
	 */
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private SqlTempleBuilder<A> sqlBuilder;

	public DBManager(Context context, Class<A> clazz) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getDB();
		ref = new RefClass<A>(clazz);
		sqlBuilder = new SqlTempleBuilder<A>(ref);
	}

	public DBManager(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getDB();
	}

	/**
	 * Runs every statement of the list in one transaction: endTransaction commits only when the
	 * loop reached setTransactionSuccessful, so a statement that throws rolls back the ones before
	 * it.
	 */
	public void excute(ArrayList<String> sqlList) {
		if (sqlList == null || sqlList.size() == 0) {
			return;
		}
		// The lock is one object for the whole process, so this also keeps out queries and deletes
		// from other managers.
		synchronized (dbHelper.getLock()) {
			if (!DBHelper.operateIng) {
				DBHelper.operateIng = true;
				db.beginTransaction();
				try {
					for (int i = 0, size = sqlList.size(); i < size; i++) {
						db.execSQL(sqlList.get(i));
					}
					db.setTransactionSuccessful();
				} finally {
					// Runs in finally so the flag is cleared and a waiter woken even when execSQL
					// throws; otherwise every later call would find operateIng set and wait.
					endOperate(null);
				}
			} else {
				try {
					dbHelper.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ends the transaction, closes the cursor if there is one and frees the busy flag; called with
	 * the shared lock held, whether the statements succeeded or threw.
	 */
	private void endOperate(Cursor cursor) {
		db.endTransaction();
		if (cursor != null) {
			cursor.close();
		}
		DBHelper.operateIng = false;
		// notify wakes a single waiting thread and needs the monitor, which every caller holds
		// inside its synchronized block.
		dbHelper.getLock().notify();
	}

	public void createTables(Class<?>... tables) {
		dbHelper.createTables(this.db, tables);
	}

	/**
	 * Builds one INSERT OR REPLACE per item, so an item whose primary key already has a row
	 * replaces that row; the column template is built once and reused for each item. An empty list
	 * returns before taking the lock.
	 */
	public void insertOrUpdate(List<A> items) {
		if (items.size() == 0) {
			return;
		}
		String insertTemple = sqlBuilder.createInsertTemple();
		ArrayList<String> sqlList = new ArrayList<String>();
		for (int i = 0, size = items.size(); i < size; i++) {
			String sql = sqlBuilder.createInsert(items.get(i), insertTemple);
			sqlList.add(sql);
		}
		excute(sqlList);
	}

	public void insert(A item) {
		ArrayList<A> array = new ArrayList<A>(1);
		array.add(item);
		insertOrUpdate(array);
	}

	/**
	 * Columns are read by field type; a Date is parsed from the toString() text that insert
	 * stores, and any unlisted type is read as text. The cursor is closed here.
	 */
	private ArrayList<A> cursor2items(Cursor cursor) {
		// The three arrays are parallel: index i gives the same field, its snake_case column and
		// its type.
		Field[] fields = ref.getFields();
		String[] names = ref.getTableAttrs();
		Class<?>[] types = ref.getFieldTypes();
		ArrayList<A> results = new ArrayList<A>();
		while (cursor.moveToNext()) {
			A o = ref.getCase();
			for (int i = 0, size = fields.length; i < size; i++) {
				int colnum = cursor.getColumnIndex(names[i]);
				if (types[i] == String.class) {
					ref.invokeSet(o, fields[i], cursor.getString(colnum));
				} else if (types[i] == int.class) {
					ref.invokeSet(o, fields[i], cursor.getInt(colnum));
				} else if (types[i] == double.class) {
					ref.invokeSet(o, fields[i], cursor.getDouble(colnum));
				} else if (types[i] == Date.class) {
					String date = cursor.getString(colnum);
					try {
						// The pattern matches Date.toString(), which is what createInsert writes
						// for a Date; Locale.US keeps day and month names parseable on devices set
						// to other languages.
						ref.invokeSet(o, fields[i], date == null ? null : new SimpleDateFormat(
								"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (types[i] == long.class) {
					ref.invokeSet(o, fields[i], cursor.getLong(colnum));
				} else if (types[i] == float.class) {
					ref.invokeSet(o, fields[i], cursor.getFloat(colnum));
				} else {
					ref.invokeSet(o, fields[i], cursor.getString(colnum));
				}
			}
			results.add(o);
		}
		if (cursor != null) {
			cursor.close();
		}
		return results;
	}

	/**
	 * sqlSb is the tail after SELECT * FROM the table, such as a WHERE or LIMIT clause; null
	 * selects every row.
	 */
	public ArrayList<A> query(StringBuilder sqlSb) {
		synchronized (dbHelper.getLock()) {
			if (!DBHelper.operateIng) {
				DBHelper.operateIng = true;
				String sql = sqlBuilder.query(sqlSb);
				db.beginTransaction();
				Cursor cursor = null;
				try {
					// cursor2items closes this cursor after reading every row; finally closes it
					// when reading throws.
					cursor = db.rawQuery(sql, null);
					ArrayList<A> result = cursor2items(cursor);
					db.setTransactionSuccessful();
					return result;
				} finally {
					endOperate(cursor);
				}
			} else {
				try {
					dbHelper.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}

	public ArrayList<A> queryAll() {
		return query(null);
	}

	public A queryById(int id) {
		ArrayList<A> as = query(sqlBuilder.builderQueryForId(id));
		if (as.size() != 0) {
			return as.get(0);
		} else
			return null;
	}

	public ArrayList<A> queryWhere(A item) {
		return query(sqlBuilder.builderQueryWhere(item));
	}

	/**
	 * LIMIT start , count skips start rows and returns up to count, so (20, 10) yields rows 21 to
	 * 30.
	 */
	public ArrayList<A> queryLimit(int limitStart, int count) {
		return query(sqlBuilder.builderQueryLimit(limitStart, count));
	}

	public ArrayList<A> queryWhereLimit(A item, int limitStart, int count) {
		return query(sqlBuilder.builderQueryWhereLimit(item, limitStart, count));
	}

	public ArrayList<A> queryLike(A item) {
		return query(sqlBuilder.builderQueryLike(item));
	}

	/**
	 * Runs any SQL and returns the first column of its last row as text, or null when there are no
	 * rows; for an aggregate such as SELECT MAX(x) FROM t the single row is the last.
	 */
	public String queryMaxSql(String sql) {
		String result = null;
		synchronized (dbHelper.getLock()) {
			if (DBHelper.operateIng) {
				try {
					dbHelper.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				DBHelper.operateIng = true;
				db.beginTransaction();
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(sql, null);
					if (cursor.moveToLast()) {
						result = cursor.getString(0);
					}
					db.setTransactionSuccessful();
				} finally {
					endOperate(cursor);
				}
			}
		}
		return result;
	}

	/**
	 * Maps every column of the result to its value as text; with several rows, each row's values
	 * replace the one before, so the last row is kept.
	 */
	public HashMap<String, Object> querySql(String sql) {
		synchronized (dbHelper.getLock()) {
			if (!DBHelper.operateIng) {
				DBHelper.operateIng = true;
				db.beginTransaction();
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(sql, null);
					HashMap<String, Object> result = new HashMap<>();
					String[] names = cursor.getColumnNames();
					while (cursor.moveToNext()) {
						for (String name : names) {
							result.put(name,
									cursor.getString(cursor.getColumnIndex(name)));
						}
					}
					db.setTransactionSuccessful();
					return result;
				} finally {
					endOperate(cursor);
				}
			} else {
				try {
					dbHelper.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}

	/**
	 * Only non-null, non-empty values become conditions; every row is deleted when none are set.
	 */
	public void delete(A item) {
		// Runs outside a transaction, so finally only has to clear the flag and notify to release
		// the next caller.
		synchronized (dbHelper.getLock()) {
			if (DBHelper.operateIng) {
				try {
					dbHelper.getLock().wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				DBHelper.operateIng = true;
				try {
					String sql = sqlBuilder.createDelete(item);
					db.execSQL(sql);
				} finally {
					DBHelper.operateIng = false;
					dbHelper.getLock().notify();
				}
			}
		}
	}

	/**
	 * Drops only the reflection helpers; the shared connection stays open, and later calls that
	 * use sqlBuilder throw NullPointerException.
	 */
	public void closeDBManager() {
		ref = null;
		sqlBuilder = null;
	}
}
