/*
 * Stand-in for ActiveAndroid's From, which no reachable registry serves: the WHERE, GROUP BY and
 * ORDER BY parts of a query, run on Android's SQLite with the values bound as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.Date;
import java.util.List;

public class From<T extends Model> {

	private final Class<T> type;
	private String where;
	private String[] arguments = new String[0];
	private String groupBy;
	private String orderBy;

	From(Class<T> type) {
		this.type = type;
	}

	public From<T> where(String clause, Object... args) {
		where = clause;
		arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			arguments[i] = arg instanceof Date ? Long.toString(((Date) arg).getTime()) : String.valueOf(arg);
		}
		return this;
	}

	public From<T> groupBy(String groupBy) {
		this.groupBy = groupBy;
		return this;
	}

	public From<T> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public List<T> execute() {
		String sql = "SELECT * FROM " + Model.tableName(type)
				+ (where != null ? " WHERE " + where : "")
				+ (groupBy != null ? " GROUP BY " + groupBy : "")
				+ (orderBy != null ? " ORDER BY " + orderBy : "");
		return Model.load(type, ActiveAndroid.getDatabase().rawQuery(sql, arguments));
	}

	public T executeSingle() {
		List<T> rows = execute();
		return rows.isEmpty() ? null : rows.get(0);
	}
}
