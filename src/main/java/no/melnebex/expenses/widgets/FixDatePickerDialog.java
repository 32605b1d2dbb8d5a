package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The platform date picker dialog, as the group details screen opens it.
 */
public class FixDatePickerDialog extends DatePickerDialog {

	public FixDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
