/*
 * Lists every stored Currency row, in the order the query returns them, each shown with an icon
 * and its code. Positions match list indexes one to one, with no blank entry. getIndexFor turns a
 * currency code into a position for preselecting, and getView draws the icon and code from the
 * same list, finding the icon through drawablesMap keyed by Currency.name.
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
import no.melnebex.expenses.model.Currency;

public class CurrencyAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Currency> currencies;
	private HashMap<String, Integer> drawablesMap;
	private Context context;
	
	public CurrencyAdapter(Context context) {
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loaded once, so currencies stored later appear only in a newly built adapter.
		currencies = new Select().from(Currency.class).execute();
		// Keys are upper-case three-letter codes compared exactly, so Currency.name must use the
		// same case for getView to find an icon.
		drawablesMap = new HashMap<String, Integer>();
		drawablesMap.put("EUR", R.drawable.eur);
		drawablesMap.put("USD", R.drawable.usd);
		drawablesMap.put("JPY", R.drawable.jpy);
		drawablesMap.put("BGN", R.drawable.bgn);
		drawablesMap.put("CZK", R.drawable.czk);
		drawablesMap.put("DKK", R.drawable.dkk);
		drawablesMap.put("GBP", R.drawable.gbp);
		drawablesMap.put("HUF", R.drawable.huf);
		drawablesMap.put("LTL", R.drawable.ltl);
		drawablesMap.put("LVL", R.drawable.lvl);
		drawablesMap.put("PLN", R.drawable.pln);
		drawablesMap.put("RON", R.drawable.ron);
		drawablesMap.put("SEK", R.drawable.sek);
		drawablesMap.put("CHF", R.drawable.chf);
		drawablesMap.put("NOK", R.drawable.nok);
		drawablesMap.put("HRK", R.drawable.hrk);
		drawablesMap.put("RUB", R.drawable.rub);
		drawablesMap.put("TRY", R.drawable.try_);
		drawablesMap.put("AUD", R.drawable.aud);
		drawablesMap.put("BRL", R.drawable.brl);
		drawablesMap.put("CAD", R.drawable.cad);
		drawablesMap.put("CNY", R.drawable.cny);
		drawablesMap.put("HKD", R.drawable.hkd);
		drawablesMap.put("IDR", R.drawable.idr);
		drawablesMap.put("ILS", R.drawable.ils);
		drawablesMap.put("INR", R.drawable.inr);
		drawablesMap.put("KRW", R.drawable.krw);
		drawablesMap.put("MXN", R.drawable.mxn);
		drawablesMap.put("MYR", R.drawable.myr);
		drawablesMap.put("NZD", R.drawable.nzd);
		drawablesMap.put("PHP", R.drawable.php);
		drawablesMap.put("SGD", R.drawable.sgd);
		drawablesMap.put("THB", R.drawable.thb);
		drawablesMap.put("ZAR", R.drawable.zar);
	}

	/**
	 * Matches the code without regard to case, so "nok" finds the "NOK" entry. Returns the first
	 * matching index, or 0 when nothing matches, which selects the first currency in the list.
	 */
	public int getIndexFor(String currencyCode) {
		int index = 0;
		for (int i = 0; i < currencies.size(); i++) {
			if (currencies.get(i).name.equalsIgnoreCase(currencyCode)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	@Override
	public int getCount() {
		return currencies.size();
	}

	@Override
	public Object getItem(int position) {
		return currencies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reuses the category row layout, which has the same icon and title views.
			convertView = layoutInflater.inflate(R.layout.category, null);
		}

		Currency currency = currencies.get(position);
		((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
				context.getResources().getDrawable(drawablesMap.get(currency.name)));
		((TextView)convertView.findViewById(R.id.title)).setText(currency.name);
		
		return convertView;
	}

}
