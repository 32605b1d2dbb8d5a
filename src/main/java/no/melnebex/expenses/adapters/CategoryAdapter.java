/*
 * Feeds a list or spinner with the sorted categories from Utils, preceded by one blank entry at
 * position 0 that stands for no category. Adapter positions are therefore list indexes plus one:
 * getIndexFor maps a category id to its position, getItem and getItemId map a position back to a
 * category, and getView draws each row with an icon looked up by the category's name and a label
 * from Utils.
 */
package no.melnebex.expenses.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.model.Category;

public class CategoryAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Category> categories;
	/**
	 * Keys must match Category.name values exactly, since getView looks each row's icon up by that
	 * name.
	 */
	private HashMap<String, Integer> drawablesMap;
	private Context context;

	public CategoryAdapter(Context context) {
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categories = Utils.getInstance(context).getSortedCategories();
		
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
	}
	
	/**
	 * Returns the adapter position for a category id, which is the list index plus one, so the id
	 * of the third sorted category gives 3. A null or unknown id falls back to 0, the blank entry.
	 */
	public int getIndexFor(Long categoryId) {
		int index = 0;
		for (int i = 0; i < categories.size(); i++) {
			if (categoryId != null && categoryId.equals(categories.get(i).getId())) {
				index = i + 1;
				break;
			}
		}
		return index;
	}

	@Override
	public int getCount() {
		// One extra slot for the blank entry at position 0.
		return categories.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position > 0) {
			return categories.get(position - 1);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position > 0) {
			return categories.get(position - 1).getId();
		}
		// -1 marks the blank entry, which has no stored category.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.category, null);
		}

		// Position 0 always shows the empty-category icon and no text; any other position reads
		// categories[position - 1].
		if (position == 0) {
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
					context.getResources().getDrawable(R.drawable.category_empty));
			((TextView)convertView.findViewById(R.id.title)).setText("");
			
		} else {
			Category category = categories.get(position - 1);
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(
					context.getResources().getDrawable(drawablesMap.get(category.name)));
			((TextView)convertView.findViewById(R.id.title)).setText(
					Utils.getInstance(context).getStringForCategory(category));
		}
		
		return convertView;
	}
	
}
