/*
 * Lists actions for one expense, taken from the expense_actions string array, and reports a delete
 * request for the expense id given at construction. Only the row at position 0 triggers a
 * callback; any other row just closes the dialog.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import no.melnebex.expenses.R;

public class ExpenseActionDialog extends Dialog {
	
	private Context context;
	private ListView listView;

	private Long expenseId;
	
	private OnExpenseActionChosenListener listener;
	
	public ExpenseActionDialog(Context context, OnExpenseActionChosenListener listener, Long expenseId) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.expenseId = expenseId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the expense group action layout and title, so only the list id R.id.list is needed.
		setContentView(R.layout.expense_group_action_dialog);
		setTitle(context.getResources().getString(R.string.expense_group_actions_title));

		listView = (ListView) findViewById(R.id.list);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.expense_actions, android.R.layout.simple_list_item_1);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// first entry is delete
				if (position == 0){
					// Runs before dismiss, so the listener is called while the dialog is still
					// showing.
					listener.onDelete(expenseId);
				}

				dismiss();
			}
		});
	}
	
	/**
	 * Delete is the only action reported. Other rows and closing the dialog produce no callback.
	 */
	public interface OnExpenseActionChosenListener {
		public void onDelete(Long expenseId);

	}
	
	

}
