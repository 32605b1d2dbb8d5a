/*
 * Starts the app the way the launcher would, then checks the seeded reference data and the empty
 * main screen.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;

import no.melnebex.expenses.activities.ExpensesActivity;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.model.GovernmentRate;

import org.junit.Test;

public class AppStartTest extends AppTestCase {

	@Test
	public void launcherStartsTheMainScreenOnSeededData() throws Exception {
		// setPackage limits resolution to this app, so the resolved activity is this app's
		// launcher entry.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(ExpensesActivity.class.getName(), info.activityInfo.name);
		assertTrue(context instanceof MainApplication);

		ExpensesActivity activity = start(ExpensesActivity.class, launcher);

		// These are counts of seeded rows; rates and abroad entries are counted only for the
		// versions named in the filters.
		assertEquals(34, new Select().from(Currency.class).execute().size());
		assertEquals(9, new Select().from(Category.class).execute().size());
		assertEquals(24, new Select().from(GovernmentRate.class).where("version = ?", 2).execute().size());
		assertEquals(159, new Select().from(Abroad.class).where("version = ?", 3).execute().size());
		// Grouping by continent leaves one row per distinct continent, so five continents are
		// seeded.
		assertEquals(5, new Select().from(Abroad.class).where("version = ?", 3).groupBy("continent").execute().size());
		// With no groups, the list is hidden and the empty-state text is shown instead.
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
		assertTrue(findText(activity.getWindow().getDecorView(), string(R.string.no_expense_groups)));
	}

	/**
	 * Walks the view tree depth first and matches only a TextView that is shown and whose text
	 * equals the given string exactly.
	 */
	private static boolean findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (findText(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
