/*
 * Loads an expense group by id when the dialog is created, builds its action list from the group's
 * status, and then maps a tapped position back to a listener call. Items are added and read using
 * the same status branches, so the order of the add calls must match the position checks in the
 * click handler. A status other than OPEN, SENT or PAID yields an empty list.
 */
package no.melnebex.expenses.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;

import java.util.ArrayList;

import no.melnebex.expenses.R;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Status;

public class ExpenseGroupActionDialog extends Dialog {
	
	private Context context;
	private ListView listView;

	private Long expenseGroupId;
	
	private OnExpenseGroupActionChosenListener listener;
	
	public ExpenseGroupActionDialog(Context context, OnExpenseGroupActionChosenListener listener, Long expenseGroupId) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.expenseGroupId = expenseGroupId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.expense_group_action_dialog);
		setTitle(context.getResources().getString(R.string.expense_group_actions_title));

		// The group is read once, with its id joined into the where text. A status change made
		// while the dialog is open is not seen by the click handler.
		final ExpenseGroup expenseGroup = new Select().from(ExpenseGroup.class).where("ID = " + expenseGroupId).executeSingle();

		listView = (ListView) findViewById(R.id.list);

		ArrayList<String> list = new ArrayList<String>();

		// available actions depend on the group status (open, sent, paid)
		if (expenseGroup.status == Status.OPEN){
			// An OPEN group has a single row.
			list.add(context.getResources().getString(R.string.expense_group_delete));


		} else if (expenseGroup.status == Status.SENT){
			// For SENT, the rows are receipt at 0, mark as paid at 1 and delete at 2. For example,
			// tapping the third row falls through to the else branch below and deletes.
			list.add(context.getResources().getString(R.string.expense_group_showreceipt));
			list.add(context.getResources().getString(R.string.expense_group_markaspaid));
			list.add(context.getResources().getString(R.string.expense_group_delete));

		} else if (expenseGroup.status == Status.PAID){
			// For PAID, the rows are receipt at 0 and delete at 1.
			list.add(context.getResources().getString(R.string.expense_group_showreceipt));
			list.add(context.getResources().getString(R.string.expense_group_delete));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,list);

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// An OPEN group lists only delete, so any position deletes.
				if (expenseGroup.status == Status.OPEN){
					listener.onDelete(expenseGroupId);
				}
				else if (expenseGroup.status == Status.SENT){
					if (position == 0){
						// show receipt
						listener.onShowReceipt(expenseGroupId);
					} else if (position == 1){
						// mark as paid
						listener.onMarkAsPaid(expenseGroupId);
					} else {
						// Position 2 and any higher position land here.
						listener.onDelete(expenseGroupId);
					}
				}
				else if (expenseGroup.status == Status.PAID){
					if (position == 0){
						// show receipt
						listener.onShowReceipt(expenseGroupId);
					} else {
						listener.onDelete(expenseGroupId);
					}
				}
				// The dialog closes after the callback, whatever the status.
				dismiss();
			}
		});
	}
	
	/**
	 * Each method receives the id given to the constructor, not the loaded row.
	 */
	public interface OnExpenseGroupActionChosenListener {
		public void onDelete(Long expenseGroupId);

		public void onMarkAsPaid(Long expenseGroupId);

		public void onShowReceipt(Long expenseGroupId);
	}
	
	

}
