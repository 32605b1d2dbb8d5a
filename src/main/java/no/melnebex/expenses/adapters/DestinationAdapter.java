/*
 * Builds a sectioned list of foreign destinations for one government rate version: one section per
 * continent, each holding that continent's Abroad rows sorted by state. The constructor runs one
 * grouped query to find the continents, then one query per continent, and stores the results in
 * continentCountries, which every section and row method indexes by section and row. Tapping a row
 * hands the chosen Abroad to the listener passed in.
 */
package no.melnebex.expenses.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.applidium.headerlistview.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.model.Abroad;

public class DestinationAdapter extends SectionAdapter {

	/**
	 * One inner list per continent, in the order of the grouped query; each inner list holds at
	 * least the row its continent was found from.
	 */
	private List<List<Abroad>> continentCountries;
	private LayoutInflater layoutInflater;
	static class HeaderViewHolder {
        TextView title;
    }
	static class RowViewHolder {
        TextView title;
        TextView subtitle;
    }

	public interface OnDestinationChosenListener {
		public void onDestinationChosen(Abroad abroad);
	}

	private OnDestinationChosenListener listener;

	public DestinationAdapter(Context context, int governmentRateVersion, OnDestinationChosenListener listener) {

		this.listener = listener;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Grouping by continent leaves one representative row per continent; only its continent
		// field is read below.
		List<Abroad> continents = 
				new Select().from(Abroad.class).where("version = ?", governmentRateVersion).orderBy("continent DESC").groupBy("continent").execute();

		continentCountries = new ArrayList<List<Abroad>>();
		for (final Abroad continent : continents) {
			// Filters on version as well, so rows of other rate versions that share a continent
			// stay out.
			continentCountries.add(
					new Select().from(Abroad.class).where("continent = ? AND version = ?", continent.continent, governmentRateVersion).orderBy("state ASC").execute());
		}


	}
	@Override
	public int numberOfSections() {
		return continentCountries.size();
	}

	@Override
	public int numberOfRows(int section) {
		return continentCountries.get(section).size();
	}

	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	@Override
	public View getRowView(final int section, final int row, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		// Inflates a fresh row on each call rather than reusing convertView.
		convertView = layoutInflater.inflate(R.layout.abroad, null);
		holder = new RowViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		convertView.setTag(holder);

		Abroad abroad = continentCountries.get(section).get(row);
		holder.title.setText(abroad.state);
		// The food total is rounded to whole kroner, so 512.6 is shown as "Kost: 513 NOK".
		holder.subtitle.setText("Kost: " + String.format("%.0f", abroad.foodTotal) + " NOK");
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Looks the row up again from the section and row captured when the view was
				// built.
				listener.onDestinationChosen(continentCountries.get(section).get(row));
			}
		});
		return convertView;
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		convertView = layoutInflater.inflate(R.layout.abroad_header, null);
		holder = new HeaderViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.title);
		convertView.setTag(holder);

		// The header takes the continent of the section's first country, which exists because
		// every section holds at least one row.
		holder.title.setText(continentCountries.get(section).get(0).continent);

		return convertView;
	}

}
