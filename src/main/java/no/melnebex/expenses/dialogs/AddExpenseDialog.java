/*
 * Offers four choices for a new expense: custom, national rate, rate abroad and cancel. Each
 * button in the layout maps to one OnAddExpenseListener method. Every handler dismisses the dialog
 * before calling the listener, so the listener can open the next screen or dialog with this one
 * already closed.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import no.melnebex.expenses.R;

public class AddExpenseDialog extends Dialog {
	
	private Context context;
	private OnAddExpenseListener listener;
	
	public AddExpenseDialog(Context context, OnAddExpenseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_expense);
		
		setTitle(context.getResources().getString(R.string.expense_type_dialog_title));
		
		// Each button is looked up by its id after setContentView, so these ids must exist in
		// dialog_add_expense.
		findViewById(R.id.custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				listener.onAddCustom();
			}
		});
		
		findViewById(R.id.rate_national).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				listener.onAddGovernment();
			}
		});
		
		findViewById(R.id.rate_international).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				listener.onAddGovernmentAbroad();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				listener.onCancel();
				
			}
		});

	}
	
	/**
	 * The dialog calls exactly one of these per button click, always after it has closed. onCancel
	 * fires only from the cancel button; closing the dialog with back or an outside touch calls
	 * nothing.
	 */
	public interface OnAddExpenseListener {
		public void onAddCustom();
		public void onAddGovernment();
		public void onAddGovernmentAbroad();
		public void onCancel();
	}

}
