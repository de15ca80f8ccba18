/*
 * Reads a bean class once through reflection and caches what the SQL builder and DBManager need:
 * the table name, the column list, the field types and the @Id field. Table and column names come
 * from toUnderLine, which turns camel case into lower snake case. The field list keeps the order
 * getDeclaredFields returns, minus @Operator fields and the two Parcelable constant names, and the
 * name, column and type arrays are filled lazily from it, so index i always means the same field.
 * Values move in and out of beans through public getX and setX methods found by name.
 */
package com.teldatra.dbUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

//某一类的反射

public class RefClass<A> {

	private Field idField;
	private Class<A> refBeanClass;
	private String idName;
	private Field[] fields;
	private String[] fieldNames;
	private String[] tableAttrs;
	private Class<?>[] fieldTypes;
	private int fieldSize = 0;
	private String tableName;
	private String className;

	public RefClass(A bean) {
		this.refBeanClass = (Class<A>) bean.getClass();
		init();
		initFields();
	}
	public RefClass(Class<A> clazz) {
		this.refBeanClass = clazz;
		init();
		initFields();
	}

	public Field getIdField() {
		return idField;
	}

	private void init() {
		className = refBeanClass.getSimpleName();
		tableName = toUnderLine(className);
	}

	public String getClassName() {
		return className;
	}

	public String getIdName() {
		return idName;
	}

	public Field[] getFields() {
		return fields;
	}

	public int getFieldSize() {
		return fieldSize;
	}

	public String[] getFieldNames() {
		if (fieldNames == null) {
			fieldNames = new String[fieldSize];
			for (int i = 0; i < fieldSize; i++) {
				fieldNames[i] = fields[i].getName();
			}
		}
		return fieldNames;
	}

	public String[] getTableAttrs() {
		if (tableAttrs == null) {
			tableAttrs = new String[fieldSize];
			for (int i = 0; i < fieldSize; i++) {
				tableAttrs[i] = toUnderLine(fields[i].getName());
			}
		}
		return tableAttrs;
	}

	public Class<?>[] getFieldTypes() {
		if (fieldTypes == null) {
			fieldTypes = new Class[fieldSize];
			for (int i = 0; i < fieldSize; i++) {
				fieldTypes[i] = fields[i].getType();
			}
		} else {
			return fieldTypes;
		}
		return fieldTypes;
	}

	private void initFields() {
		Field[] tempFields = refBeanClass.getDeclaredFields();
		ArrayList<Field> fieldList = new ArrayList<Field>();
		for (Field field : tempFields) {
			String name = field.getName();
			// The @Id field also stays in the column list unless it carries @Operator too.
			if (field.isAnnotationPresent(Id.class)) {
				idName = toUnderLine(field.getName());
				this.idField = field;
			}
			if (!field.isAnnotationPresent(Operator.class)) {
				if ("PARCELABLE_WRITE_RETURN_VALUE".equals(name)) {
					continue;
				} else if ("CONTENTS_FILE_DESCRIPTOR".equals(name)) {
					continue;
				} else {
					fieldList.add(field);
				}
			}
		}
		fields = new Field[fieldList.size()];
		fieldList.toArray(fields);
		fieldList.removeAll(fieldList);
		fieldList = null;
		fieldSize = fields.length;
	}

	public void invokeSet(Object refObject, String fieldName,
			Object methodParameter, Class<?> methodParameterType) {
		try {
			Method m = refBeanClass.getMethod(
					getMethodName(fieldName, false), methodParameterType);
			m.invoke(refObject, methodParameter);
		} catch (Exception e) {

		}
	}

	public void invokeSet(Object refObject, Field field, Object methodParameter) {
		try {
			Method m = refBeanClass.getMethod(
					getMethodName(field.getName(), false), field.getType());
			m.invoke(refObject, methodParameter);
		} catch (Exception e) {

		}
	}

	/**
	 * For userName with isGet true the builder holds getuserName, and setCharAt(3) upper-cases the
	 * character after the three-letter prefix, giving getUserName.
	 */
	private String getMethodName(String fieldName, boolean isGet) {
		StringBuilder builder = new StringBuilder();
		if (isGet) {
			builder.append("get");
		} else {
			builder.append("set");
		}
		builder.append(fieldName);
		builder.setCharAt(3, Character.toUpperCase(fieldName.charAt(0)));
		return builder.toString();
	}

	/**
	 * Returns null when the getter is missing or throws, which callers treat as an unset value.
	 */
	public Object invokeGet(Object refObject, String fieldName) {
		try {
			Method m = refBeanClass.getMethod(getMethodName(fieldName, true));
			return m.invoke(refObject);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Needs an accessible no-argument constructor; returns null when access or instantiation
	 * fails.
	 */
	public A getCase() {
		try {
			return refBeanClass.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Only ASCII A to Z (65 to 90) get an underscore, and the first character is only lower-cased:
	 * UserInfo becomes user_info, URL becomes u_r_l.
	 */
	public String toUnderLine(String name) {
		char[] chars = name.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = chars.length; i < size; i++) {
			if (i == 0) {
				sb.append(Character.toLowerCase(chars[i]));
			} else {
				if (chars[i] < 91 && chars[i] > 64) {
					sb.append("_");
					sb.append(Character.toLowerCase(chars[i]));
				} else {
					sb.append(chars[i]);
				}
			}
		}
		return sb.toString();
	}
}
