/*
 * Integer codes stored in ExpenseGroup.status: OPEN is 0, SENT is 1 and PAID is 2.
 */
package no.melnebex.expenses.model;

public class Status {

	public static final int OPEN = 0;
	public static final int SENT = 1;
	public static final int PAID = 2;
}
