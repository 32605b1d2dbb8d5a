/*
 * Shows expense groups under three headers, open, sent and refunded, in one flat list. The
 * constructor concatenates the three input lists and keeps their sizes, and every position method
 * derives the header positions from those sizes: 0, 1 plus the open count, and 2 plus the open and
 * sent counts. Each group row shows a title, a date or date range, a status icon and a total
 * summed from its expenses, converted at current rates when open and taken from fixed amounts
 * otherwise.
 */
package no.melnebex.expenses.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Status;

public class ExpenseGroupAdapter extends BaseAdapter {

	private List<ExpenseGroup> items;
	private LayoutInflater layoutInflater;
	/**
	 * These counts fix the header positions and must match the lists given to the constructor.
	 */
	private int numItemsOpened;
	private int numItemsSent;
	private int numItemsPaid;
	private Context context;

	public ExpenseGroupAdapter(Context context, List<ExpenseGroup> openItems, List<ExpenseGroup> sentItems, List<ExpenseGroup> refundedItems) {
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		numItemsOpened = openItems.size();
		numItemsSent = sentItems.size();
		numItemsPaid = refundedItems.size();
		items = new ArrayList<ExpenseGroup>();
		items.addAll(openItems);
		items.addAll(sentItems);
		items.addAll(refundedItems);
	}
	
	@Override
	public int getCount() {
		// Three extra positions for the section headers, which appear even when a section is
		// empty.
		return items.size() + 3;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Subtracts the number of headers above the position. With 2 open, 1 sent and 1 refunded
		// group, positions 1 and 2 map to items 0 and 1, position 4 to item 2 and position 6 to
		// item 3.
		if (getItemViewType(position) == 1) {
			if (position > 0 && position < numItemsOpened + 1) {
				return items.get(position - 1).getId();
			}
			if (position > 1 + numItemsOpened && position < numItemsOpened + 2 + numItemsSent) {
				return items.get(position - 2).getId();
			}
			return items.get(position - 3).getId();
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.header_expense_group, null);
			}
			TextView title = ((TextView)convertView.findViewById(R.id.title));
			if (position == 0) {
				title.setText(context.getResources().getString(R.string.expense_group_open));
			} else if (position == 1 + numItemsOpened) {
				title.setText(context.getResources().getString(R.string.expense_group_sent));
			} else {
				title.setText(context.getResources().getString(R.string.expense_group_refunded));
			}
		} else {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.expense_group, null);
			}
			
			// Same mapping as getItemId: the index is the position minus the headers above it.
			int index = position;
			if (position > 0 && position < numItemsOpened + 1) {
				index = position - 1;
			} else if (position > numItemsOpened + 1 && position < numItemsOpened + 2 + numItemsSent) {
				index = position - 2;
			} else {
				index = position - 3;
			}
			
			ExpenseGroup expenseGroup = items.get(index);
			((TextView)convertView.findViewById(R.id.title)).setText(expenseGroup.title);
			
			// Travel groups show start and end date; other groups show only the start date.
			String date = Utils.getInstance(context).getSimpleDateFormat().format(expenseGroup.startDate);
			if (expenseGroup.isTravel == 1) {
				date = date + " - "+ 
				Utils.getInstance(context).getSimpleDateFormat().format(expenseGroup.endDate);
			}
			((TextView)convertView.findViewById(R.id.date)).setText(date);

			if (expenseGroup.status == Status.OPEN) {
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
						context.getResources().getDrawable(R.drawable.open));
			} else if (expenseGroup.status == Status.SENT) {
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
						context.getResources().getDrawable(R.drawable.sent));
			} else if (expenseGroup.status == Status.PAID) {
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
						context.getResources().getDrawable(R.drawable.paid));
			}
			
			Double sum = 0d;
			// Runs one query for each group row drawn to total its expenses.
			List<Expense> expenses = new Select().from(Expense.class).where("expense_group_id = ?", expenseGroup.getId()).execute();
			for (Expense expense : expenses) {
				// Only do calculation on non-closed or non-paid Expense Groups
				Double value = new Double(0);
				if (expenseGroup.status == Status.OPEN) {
					// Converts each amount by the ratio of the current rate to the rate of the
					// expense's currency, so 100 with rates 2 and 4 gives 50.
					value = expense.amount * Utils.getInstance(context).getCurrencyRate() / Utils.getInstance(context).getCurrencyRateFor(expense.currency);
				} else {
					// For groups that are not open, the stored fixedAmount is added unchanged.
					value = expense.fixedAmount;
				}
				sum = sum + value;
			}
			TextView amountView = ((TextView)convertView.findViewById(R.id.amount));
			
			if (expenseGroup.status == Status.OPEN) {
				amountView.setText(String.format("%.2f", sum) + " " + Utils.getInstance(context).getCurrencySymbol());
			} else {
				// A non-open group's total is labelled with the first expense's fixedCurrency, or
				// with the current currency when it has no expenses.
				amountView.setText(String.format("%.2f", sum) + " " + (expenses.isEmpty() ? Utils.getInstance(context).getCurrencySymbol()
						: Utils.getInstance(context).getCurrencySymbolFor(expenses.get(0).fixedCurrency)));
			 }
		}
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return (2);
	}

	@Override
	public int getItemViewType(int position) {
		// With 2 open and 1 sent group, the headers sit at positions 0, 3 and 5.
		if (position == 0 || position == 1 + numItemsOpened || position == 2 + numItemsOpened + numItemsSent) {
			return 0;
		}
		return 1;
	}

	@Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked.
        return (position != 0 && position != 1 + numItemsOpened && position != 2 + numItemsOpened + numItemsSent);
    }

}
