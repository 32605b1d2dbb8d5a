/*
 * Stand-in for ActiveAndroid's Model, which no reachable registry serves: a row of the table named
 * by the subclass's @Table, with one column per @Column field and an integer primary key "Id".
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Model {

	static final Set<Class<?>> createdTables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

	private Long id;

	public final Long getId() {
		return id;
	}

	public final void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(this);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Date) {
					values.put(name, ((Date) value).getTime());
				} else if (value instanceof Double) {
					values.put(name, ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		String table = tableName(getClass());
		if (id == null) {
			id = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
		} else {
			ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[] { id.toString() });
		}
	}

	public final void delete() {
		ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[] { id.toString() });
	}

	/**
	 * Creates the model's table on first use and returns its name. No lock is held here, since a
	 * thread in a transaction may need it while another waits for the database.
	 */
	public static String tableName(Class<?> type) {
		String table = type.getAnnotation(Table.class).name();
		// Each table is created on first use, unlike ActiveAndroid, which creates every model
		// table when the database is first created.
		if (!createdTables.contains(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : columns(type)) {
				Class<?> t = field.getType();
				String sqlType = t == String.class ? "TEXT"
						: t == Double.class || t == double.class ? "REAL" : "INTEGER";
				sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType);
			}
			ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
			createdTables.add(type);
		}
		return table;
	}

	/** Reads every row of the cursor into a new instance of the model. */
	public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
		List<T> rows = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				T row = type.newInstance();
				((Model) row).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
				for (Field field : columns(type)) {
					int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
					if (index >= 0) {
						field.set(row, read(cursor, index, field.getType()));
					}
				}
				rows.add(row);
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (cursor.isNull(index)) {
			return type.isPrimitive() ? (type == double.class ? (Object) 0.0 : type == long.class ? (Object) 0L : (Object) 0) : null;
		}
		if (type == String.class) return cursor.getString(index);
		if (type == Date.class) return new Date(cursor.getLong(index));
		if (type == Long.class || type == long.class) return cursor.getLong(index);
		if (type == Integer.class || type == int.class) return cursor.getInt(index);
		if (type == Double.class || type == double.class) return cursor.getDouble(index);
		// Boolean, float and enum fields throw here, though ActiveAndroid maps them to columns.
		throw new IllegalArgumentException("Unsupported column type " + type);
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// getFields returns only public fields, unlike ActiveAndroid, which also maps non-public
		// @Column fields.
		for (Field field : type.getFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				fields.add(field);
			}
		}
		return fields;
	}
}
