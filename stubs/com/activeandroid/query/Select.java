/*
 * Stand-in for ActiveAndroid's Select, which no reachable registry serves: starts a query on a
 * model's table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type);
	}
}
