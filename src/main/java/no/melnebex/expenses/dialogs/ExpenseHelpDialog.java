/*
 * Shows help text with a "don't show again" box. OK closes the dialog and, if the box is ticked,
 * sets the preference flag that GovernmentDetailsActivity reads in onCreate before showing it.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import no.melnebex.expenses.R;

/**
 * Help shown on the expense screens until "don't show again" is ticked.
 */
public class ExpenseHelpDialog extends Dialog {

	/**
	 * Kept for resources and preferences, which the dialog reads through the context it was built
	 * with.
	 */
	private Context context;

	public ExpenseHelpDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expense_help_dialog);

		setTitle(context.getResources().getString(R.string.expense_help_title));

		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);

		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the box is unticked, the flag is left as it was, so the help appears again on
				// the next visit.
				if (checkBox.isChecked()) {
					// remember that the help should not be shown again
					SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
					prefs.edit().putBoolean(context.getResources().getString(R.string.preferences_expenses_help_hidden), true).commit();
				}
				dismiss();
			}
		});
	}
}
