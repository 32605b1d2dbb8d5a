package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The platform time picker dialog, as the group details screen opens it.
 */
public class FixTimePickerDialog extends TimePickerDialog {

	public FixTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}
}
