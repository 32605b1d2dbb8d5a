/*
 * Lists the government rates of one version behind a blank first entry, for choosing a rate or
 * none. Positions are list indexes plus one; getIndexFor, getItem and getItemId all use that
 * offset. getView draws the blank entry with an empty icon and no text, and every other row with a
 * plus or minus icon, a label from Utils and the amount in NOK.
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

import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.model.GovernmentRate;

public class GovernmentRateAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<GovernmentRate> governmentRates;
	private Context context;

	public GovernmentRateAdapter(Context context, int version) {
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loaded once for the given version, in query order.
		governmentRates = new Select().from(GovernmentRate.class).where("version = " + version).execute();
	}

	/**
	 * Returns the index plus one for a matching id; a null or unknown id gives 0, the blank entry.
	 */
	public int getIndexFor(Long governmentRateId) {
		int index = 0;
		for (int i = 0; i < governmentRates.size(); i++) {
			if (governmentRateId != null && governmentRateId.equals(governmentRates.get(i).getId())) {
				index = i + 1;
				break;
			}
		}
		return index;
	}

	@Override
	public int getCount() {
		return governmentRates.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position > 0) {
			return governmentRates.get(position - 1);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position > 0) {
			return governmentRates.get(position - 1).getId();
		}
		// -1 is the id of the blank entry.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.government_rate_type, null);
		}

		if (position == 0) {
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
					context.getResources().getDrawable(R.drawable.gov_empty));
			((TextView)convertView.findViewById(R.id.text)).setText("");
			((TextView)convertView.findViewById(R.id.amount)).setText("");
		} else {
			// A zero or positive amount gets the plus icon and a negative one the minus icon; the
			// amount is shown with two decimals and the NOK symbol, so -150 becomes "-150.00 "
			// followed by that symbol.
			GovernmentRate governmentRate = governmentRates.get(position - 1);
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
					governmentRate.amount >= 0 ? context.getResources().getDrawable(R.drawable.gov_plus) : context.getResources().getDrawable(R.drawable.gov_minus));
			((TextView)convertView.findViewById(R.id.text)).setText(
					Utils.getInstance(context).getStringForGovernmentRate(governmentRate));
			((TextView)convertView.findViewById(R.id.amount)).setText(
					String.format("%.2f ", governmentRate.amount) + Utils.getInstance(context).getCurrencySymbolFor("NOK"));
		}

		return convertView;
	}

}
