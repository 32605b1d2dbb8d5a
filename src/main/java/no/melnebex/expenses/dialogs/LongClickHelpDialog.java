/*
 * Explains the long-click gesture for either expense groups or single expenses, chosen by the
 * isExpenseGroup flag, and lets the user opt out. When the box is ticked on OK, a boolean is
 * written to the app's private shared preferences under a separate key for each kind, so opting
 * out for one kind does not set the other's key.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import no.melnebex.expenses.R;

public class LongClickHelpDialog extends Dialog {
	
	private Context context;
	/**
	 * Picks both the message shown and the preference key written on OK.
	 */
	private boolean isExpenseGroup;
	
	public LongClickHelpDialog(Context context, boolean isExpenseGroup) {
		super(context);
		this.context = context;
		this.isExpenseGroup = isExpenseGroup;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.longclick_help_dialog);
		
		setTitle(context.getResources().getString(R.string.expense_help_title));
		
		TextView textTitle = (TextView) findViewById(R.id.title);
		if (isExpenseGroup)
			textTitle.setText(context.getResources().getString(R.string.expense_group_longclick_help_message));
		else
			textTitle.setText(context.getResources().getString(R.string.expense_longclick_help_message));

		
		
		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);

		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkBox.isChecked()) {
					// remember that the help should not be shown again
					SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// Only true is ever written here. Leaving the box unticked does not clear an
					// earlier opt-out.
					if (isExpenseGroup)
						editor.putBoolean(context.getResources().getString(R.string.preferences_expenses_group_longclick_help_hidden), true);
					else
						editor.putBoolean(context.getResources().getString(R.string.preferences_expenses_longclick_help_hidden), true);
					// commit writes synchronously, so the flag is stored before the dialog closes.
					editor.commit();										
				}
				// dismiss
				dismiss();
			}
		});
	}
	
	
	

}
