/*
 * Shows the expenses of one expense group followed by a final prepayment row. Each expense is
 * drawn according to isGovernment: 0 is an ordinary expense with title, date or date range, amount
 * in its own currency and a category icon; 1 is a domestic government rate and 2 an abroad rate,
 * both titled from a lookup by governmentType and version and priced in NOK. The constructor loads
 * the group to learn its status; for a group that is no longer open, the prepayment is labelled
 * with the fixedCurrency of the first expense.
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

import java.util.HashMap;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.GovernmentRate;
import no.melnebex.expenses.model.Status;

public class ExpenseAdapter extends BaseAdapter {

	private List<Expense> items;
	private LayoutInflater layoutInflater;
	private HashMap<String, Integer> drawablesMap;
	private Utils utils;
	private Context context;
	/**
	 * Loaded once in the constructor; its status and prepayment drive the last row.
	 */
	private ExpenseGroup expenseGroup;
	/**
	 * Set only when the group is not open and has at least one expense; null otherwise.
	 */
	private String closedCurrency;

	public ExpenseAdapter(Context context, List<Expense> items, Long expenseGroupId) {
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		drawablesMap = new HashMap<String, Integer>();
		drawablesMap.put("accomodations", R.drawable.accomodations);
		drawablesMap.put("food", R.drawable.food);
		drawablesMap.put("goods", R.drawable.goods);
		drawablesMap.put("transports", R.drawable.transports);
		drawablesMap.put("computerequipment", R.drawable.computer);
		drawablesMap.put("officesupplies", R.drawable.office);
		drawablesMap.put("entertainment", R.drawable.entertainment);
		drawablesMap.put("trainingeducation", R.drawable.education);
		drawablesMap.put("other", R.drawable.other);

		utils = Utils.getInstance(context);

		// The id must name an existing group, because its status is read straight away.
		expenseGroup = new Select().from(ExpenseGroup.class).where("ID = ?", expenseGroupId).executeSingle();
		if (expenseGroup.status != Status.OPEN && items.size() > 0) {
			closedCurrency = items.get(0).fixedCurrency;
		}
	}

	@Override
	public int getCount() {
		// The extra last position is the prepayment row.
		return items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past items.size() belong to the prepayment row, which has no expense and
		// gets id -1 below.
		if (position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position < items.size()) {
			return items.get(position).getId();
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is an expense_group row, 1 a government_rate_row and 2 the prepayment row;
		// recycled views are matched by these types.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < items.size()) {
			// Every non-zero isGovernment shares view type 1, matching the government_rate_row
			// layout that getView inflates for both 1 and 2.
			return items.get(position).isGovernment == 0 ? 0 : 1;
		}
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (position < items.size()) {
			Expense expense = items.get(position);
			// A recycled view already has the right layout, because getItemViewType keeps ordinary
			// and government rows apart.
			if (convertView == null) {
				if (expense.isGovernment == 0) {
					convertView = layoutInflater.inflate(R.layout.expense_group, null);
				} else {
					convertView = layoutInflater.inflate(R.layout.government_rate_row, null);	
				}
			}
			if (expense.isGovernment == 0) {
				((TextView)convertView.findViewById(R.id.title)).setText(expense.title);
				String date = utils.getSimpleDateFormat().format(expense.date);
				// A range "start - end" is shown only when multipleDays is 1 and an end date is
				// set; otherwise only the start date appears.
				if (expense.multipleDays != null && expense.multipleDays == 1 && expense.endDate != null) {
					date = date + " - " + utils.getSimpleDateFormat().format(expense.endDate);
				}
				((TextView)convertView.findViewById(R.id.date)).setText(date);
				((TextView)convertView.findViewById(R.id.amount)).setText(String.format("%.2f ", expense.amount) + utils.getCurrencySymbolFor(expense.currency));
				
				// Move expenses from legacy category 5 to category 3
				if (expense.category == 5) {
					expense.category = 3L;
					expense.save();
				}
				
				// -1 means no category was chosen, which shows the empty-category icon without a
				// query.
				if (expense.category != -1) {
					Category category = new Select().from(Category.class)
							.where("ID = " + expense.category).executeSingle();
					((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
							context.getResources().getDrawable(drawablesMap.get(category.name)));
				} else {
					((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
							context.getResources().getDrawable(R.drawable.category_empty));
				}
			} else if (expense.isGovernment == 1) { 
				// If no rate exists for this id and version, the title is left blank.
				GovernmentRate governmentRate = new Select().from(GovernmentRate.class)
						.where("Id = " + expense.governmentType + " AND version = " + expense.version).executeSingle();
				
				if (governmentRate == null) {
					((TextView)convertView.findViewById(R.id.title)).setText("");
				} else {
					((TextView)convertView.findViewById(R.id.title)).setText(utils.getStringForGovernmentRate(governmentRate));
				}
				
				((TextView)convertView.findViewById(R.id.amount)).setText(String.format("%.2f ", expense.amount) + utils.getCurrencySymbolFor("NOK"));
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
						context.getResources().getDrawable(R.drawable.government));
			} else if (expense.isGovernment == 2) {
				// Same lookup for an abroad rate; the title is the abroad prefix string, a space
				// and the state name.
				Abroad abroad = new Select().from(Abroad.class).where("Id = ? AND version = ?", 
						expense.governmentType, expense.version).executeSingle();
				
				if (abroad == null) {
					((TextView)convertView.findViewById(R.id.title)).setText("");
				} else {
					((TextView)convertView.findViewById(R.id.title)).setText(
							context.getResources().getString(R.string.abroad_prefix) + " " + abroad.state); 
				}
				
				((TextView)convertView.findViewById(R.id.amount)).setText(String.format("%.2f ", expense.amount) + utils.getCurrencySymbolFor("NOK"));
				((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
						context.getResources().getDrawable(R.drawable.government));
			}
		} else {
			// The prepayment row is inflated afresh on every call.
			convertView = layoutInflater.inflate(R.layout.prepayment_row, null);
			TextView amountView = ((TextView)convertView.findViewById(R.id.amount));
			// An open group uses the current currency symbol; a closed one uses closedCurrency,
			// the same currency as its fixed expense amounts.
			if (expenseGroup.status == Status.OPEN) {
				amountView.setText(String.format("%.2f ", expenseGroup.prepayment) + utils.getCurrencySymbol());
			 } else {
				amountView.setText(String.format("%.2f ", expenseGroup.prepayment) + utils.getCurrencySymbolFor(closedCurrency));
			 }
		}

		return convertView;
	}

}
