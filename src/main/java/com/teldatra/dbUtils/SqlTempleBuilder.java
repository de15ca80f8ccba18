/*
 * Turns beans of one class into SQLite statement text, using the column names and field order
 * cached by RefClass. Values are written into the text rather than bound: in inserts and deletes,
 * text and Date values are quoted after escape doubles the quote and other values use their string
 * form, while the WHERE and LIKE builders quote every value. An insert takes two steps,
 * createInsertTemple once for the column list and createInsert for each item. The builderQuery
 * methods return only the tail that DBManager hands to query, which puts SELECT * FROM and the
 * table name in front.
 */
package com.teldatra.dbUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class SqlTempleBuilder<A> {

	private RefClass<A> _ref;
	private Field[] fields;

	public SqlTempleBuilder(RefClass<A> ref) {
		this._ref = ref;
		this.fields = ref.getFields();
	}

	// Doubles the quote character so a value cannot break out of its literal
	private String escape(Object value, String quote) {
		return String.valueOf(value).replace(quote, quote + quote);
	}

	/**
	 * For a class UserInfo with fields id and userName this gives INSERT OR REPLACE INTO
	 * user_info(id,user_name) values (%s); createInsert fills the %s through String.format.
	 */
	public String createInsertTemple() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("INSERT OR REPLACE INTO ");
		sb.append(_ref.getTableName());
		String[] tableAttrsArray = _ref.getTableAttrs();
		sb.append("(");
		for (int i = 0, size = tableAttrsArray.length; i < size; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(tableAttrsArray[i]);
		}
		sb.append(")");
		sb.append(" values (");
		sb.append("%s)");
		return sb.toString();
	}

	/**
	 * Values are joined in field order to match the template's columns: id 3 and userName Ann give
	 * 3,"Ann".
	 */
	public String createInsert(A item, String insertTemple) {
		StringBuilder sp = new StringBuilder(256);
		for (int i = 0, size = fields.length; i < size; i++) {
			Field field = fields[i];
			if (i != 0) {
				sp.append(",");
			}
			Object o = _ref.invokeGet(item, field.getName());
			Class<?> type = field.getType();
			// Non-text values and null are written as-is; a null object becomes the word null,
			// which SQLite reads as NULL.
			if (o == null || (type != Date.class && type != String.class)) {
				sp.append(o);
			} else {
				sp.append("\"");
				sp.append(escape(o, "\""));
				sp.append("\"");
			}

		}
		// Bean values go in as the format argument, so a % inside them is not read as a format
		// code.
		return String.format(insertTemple, sp);
	}

	/**
	 * A primitive field with a getter always yields a value, so it always becomes a condition,
	 * zero included: id 0 and userName Ann give DELETE FROM user_info WHERE id = 0 AND user_name =
	 * 'Ann'.
	 */
	public String createDelete(A item) {
		StringBuilder sb = new StringBuilder(256);
		String[] tableAttrsArray = _ref.getTableAttrs();
		sb.append("DELETE FROM ");
		sb.append(_ref.getTableName());
		for (int i = 0, size = fields.length; i < size; i++) {
			Field field = fields[i];
			Object o = _ref.invokeGet(item, field.getName());
			if (o instanceof String) {
				String value = (String) o;
				if (value == null || value.equals("")) {
					continue;
				}
			} else {
				if (o == null) {
					continue;
				}
			}
			// WHERE goes before the first condition and AND before each later one, which follows an
			// equals sign that the first condition always adds; with no condition every row goes.
			sb.append(sb.toString().contains("=") ? " AND " : " WHERE ");
			sb.append(tableAttrsArray[i]);
			sb.append(" = ");
			Class<?> type = field.getType();
			if (type != Date.class && type != String.class) {
				sb.append(o);
			} else {
				sb.append("'");
				sb.append(escape(o, "'"));
				sb.append("'");
			}
		}
		return sb.toString();
	}

	public String query(StringBuilder sqlAppend) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("SELECT * FROM ");
		sb.append(_ref.getTableName());
		sb.append(" ");
		if (sqlAppend != null) {
			sb.append(sqlAppend);
		}
		return sb.toString();
	}

	/**
	 * userName Ann and age 0 give " WHERE user_name='Ann'", because getHaveValue drops the zero.
	 */
	public StringBuilder builderQueryWhere(A item) {
		ArrayList<TempModle> modles = getHaveValue(item);
		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < modles.size(); i++) {
			TempModle modle = modles.get(i);
			sb.append(i == 0 ? " WHERE " : " AND ");
			sb.append(modle.name);
			sb.append("='");
			sb.append(escape(modle.value, "'"));
			sb.append("'");
		}
		return sb;
	}

	/**
	 * Values that equal 0, 0.0, 0L or 0f are skipped, so a zero cannot be used as a filter; a false
	 * boolean is still kept.
	 */
	private ArrayList<TempModle> getHaveValue(A item) {
		ArrayList<TempModle> modles = new ArrayList<SqlTempleBuilder<A>.TempModle>();
		for (int i = 0, size = fields.length; i < size; i++) {
			Field field = fields[i];
			Object o = _ref.invokeGet(item, field.getName());
			// Only boxed Integer, Double, Long and Float zeros match; a short 0 is kept as a
			// condition.
			if (o != null && !o.equals(0) && !o.equals(0.0) && !o.equals(0L) && !o.equals(0f)) {
				TempModle modle = new TempModle();
				modle.name = _ref.toUnderLine(field.getName());
				modle.value = o;
				modles.add(modle);
			}
		}
		return modles;
	}

	public StringBuilder builderQueryForId(int id) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("WHERE ");
		sb.append(_ref.getIdName());
		sb.append("='");
		sb.append(id);
		sb.append("'");
		return sb;
	}

	/**
	 * SQLite reads LIMIT a , b as skip a rows and return up to b.
	 */
	public StringBuilder builderQueryLimit(int limitStart, int count) {
		StringBuilder sqlbu = new StringBuilder(256);
		sqlbu.append(" LIMIT ");
		sqlbu.append(limitStart);
		sqlbu.append(" , ");
		sqlbu.append(count);
		return sqlbu;
	}

	public StringBuilder builderQueryWhereLimit(A item, int limitStart,
			int count) {
		StringBuilder sqlbu = builderQueryWhere(item);
		sqlbu.append(" LIMIT ");
		sqlbu.append(limitStart);
		sqlbu.append(" , ");
		sqlbu.append(count);
		return sqlbu;
	}

	public StringBuilder builderQueryLike(A item) {
		ArrayList<TempModle> modles = getHaveValue(item);
		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < modles.size(); i++) {
			TempModle modle = modles.get(i);
			sb.append(i == 0 ? " WHERE " : " AND ");
			sb.append(modle.name);
			sb.append(" LIKE '%");
			sb.append(escape(modle.value, "'"));
			sb.append("%'");
		}
		return sb;
	}

	/**
	 * One column and value pair picked by getHaveValue.
	 */
	class TempModle {
		String name;
		Object value;
	}

	public String createTableSql() {
		StringBuilder sb = new StringBuilder(256);
		String[] tableAttrsArray = _ref.getTableAttrs();
		Class<?>[] types = _ref.getFieldTypes();
		sb.append("CREATE TABLE ");
		sb.append("IF NOT EXISTS ");
		sb.append(_ref.getTableName());
		sb.append("( ");
		Field id = _ref.getIdField();
		int size = tableAttrsArray.length;
		if (id != null) {
			String idName = _ref.toUnderLine(id.getName());
			sb.append(idName);
			sb.append(" ");
			sb.append(replaceType(id.getType()));
			sb.append(" ");
			sb.append(" PRIMARY KEY ");
			for (int i = 0; i < size; i++) {
				if (!idName.equals(tableAttrsArray[i])) {
					sb.append(",");
					sb.append(" ");
					sb.append(tableAttrsArray[i]);
					sb.append(" ");
					sb.append(replaceType(types[i]));
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(" ");
				sb.append(tableAttrsArray[i]);
				sb.append(" ");
				sb.append(replaceType(types[i]));
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Types with no special case use their upper-cased simple name, so int gives INT and double
	 * gives DOUBLE.
	 */
	private String replaceType(Class<?> type) {
		return type == String.class ? "VARCHAR" : type == long.class ? "BIGINT"
				: type == Date.class ? "DATE" : type.getSimpleName()
						.toUpperCase();
	}
}
