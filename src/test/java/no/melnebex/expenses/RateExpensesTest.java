/*
 * Robolectric tests for the three expense kinds chosen from the type chooser: custom, national
 * rate and foreign rate, stored with isGovernment 0, 1 and 2. They check how rate expenses compute
 * their amount from a rate and a quantity or meal counts, how out-of-range meal counts are capped
 * to the number of days, and that incomplete rate expenses can be left and deleted. The foreign
 * destination is picked in a HeaderListView dialog, whose rows are found by the text they start
 * with.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.activeandroid.query.Select;
import com.applidium.headerlistview.HeaderListView;

import no.melnebex.expenses.activities.AbroadDetailsActivity;
import no.melnebex.expenses.activities.ExpenseDetailsActivity;
import no.melnebex.expenses.activities.ExpensesGroupActivity;
import no.melnebex.expenses.activities.GovernmentDetailsActivity;
import no.melnebex.expenses.adapters.GovernmentRateAdapter;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.GovernmentRate;

import org.junit.Test;

public class RateExpensesTest extends AppTestCase {

	@Test
	public void typeChooserOpensTheScreenOfEachTypeOrNothing() {
		ExpensesGroupActivity group = openNewGroup();
		addExpense(group, R.id.custom, ExpenseDetailsActivity.class);
		// Every chooser option creates its Expense row before its screen opens, so the newest row,
		// sorted by Id DESC, shows the kind.
		assertEquals(0, (int) new Select().from(Expense.class).orderBy("Id DESC").executeSingle().isGovernment);
		addExpense(group, R.id.rate_national, GovernmentDetailsActivity.class);
		assertEquals(1, (int) new Select().from(Expense.class).orderBy("Id DESC").executeSingle().isGovernment);
		addExpense(group, R.id.rate_international, AbroadDetailsActivity.class);
		assertEquals(2, (int) new Select().from(Expense.class).orderBy("Id DESC").executeSingle().isGovernment);

		// Menu item 100 opens the chooser. Cancel closes it without starting any screen or adding
		// a fourth expense.
		tapMenu(group, 100);
		click(latestDialog().findViewById(R.id.cancel));
		assertFalse(latestDialog().isShowing());
		assertNull(shadowOf(group).getNextStartedActivity());
		assertEquals(3, new Select().from(Expense.class).execute().size());
	}

	@Test
	public void governmentRateExpenseIsRateTimesQuantityAndListed() {
		ExpensesGroupActivity group = openNewGroup();
		GovernmentDetailsActivity details = addExpense(group, R.id.rate_national, GovernmentDetailsActivity.class);
		GovernmentRate lunch = new Select().from(GovernmentRate.class).where("name = ?", "Dekket lunsj (reise over 12 timer)").executeSingle();
		Spinner rate = (Spinner) details.findViewById(R.id.rate);
		rate.setSelection(((GovernmentRateAdapter) rate.getAdapter()).getIndexFor(lunch.getId()));
		// idle lets the spinner's selection callback run before the quantity is typed.
		idle();
		type(details, R.id.quantity, "2");
		// Quantity 2 gives -312.00 kr, so this rate is -156.00 kr each. The total updates as the
		// quantity is typed.
		assertEquals("-312.00 kr", text(details, R.id.total));
		click(details, R.id.checkbox2);
		type(details, R.id.description, "Seminar");
		click(details, R.id.government_website);
		assertEquals(Intent.ACTION_VIEW, shadowOf(details).getNextStartedActivity().getAction());
		up(details);

		assertTrue(details.isFinishing());
		Expense saved = new Select().from(Expense.class).executeSingle();
		assertEquals(-312.0, saved.amount, 1e-9);
		assertEquals(lunch.getId(), saved.governmentType);
		assertEquals(2, (int) saved.governmentQuantity);
		assertEquals(0, (int) saved.isCheckbox1);
		assertEquals(1, (int) saved.isCheckbox2);
		resume(group);
		assertEquals("Dekket lunsj (reise over 12 timer) | -312.00 kr", row((ListView) group.findViewById(R.id.list), 0));

		((ListView) group.findViewById(R.id.list)).performItemClick(null, 0, saved.getId());
		GovernmentDetailsActivity again = startNext(group, GovernmentDetailsActivity.class);
		assertEquals("2", text(again, R.id.quantity));
		assertEquals("Seminar", text(again, R.id.description));
	}

	@Test
	public void governmentRateExpenseWithoutRateOrQuantityCanBeDeleted() {
		ExpensesGroupActivity group = openNewGroup();
		GovernmentDetailsActivity details = addExpense(group, R.id.rate_national, GovernmentDetailsActivity.class);
		up(details);
		assertFalse(details.isFinishing());
		// After the missing-fields alert, the positive button keeps editing. The rate and quantity
		// are then left without valid values before leaving.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		Spinner rate = (Spinner) details.findViewById(R.id.rate);
		rate.setSelection(3);
		type(details, R.id.quantity, "");
		leaveAndDelete(details);
	}

	/** The chooser row of the given destination, or -1. */
	private static int position(ListView destinations, String state) {
		for (int i = 0; i < destinations.getAdapter().getCount(); i++) {
			if (row(destinations, i).startsWith(state + " |")) return i;
		}
		return -1;
	}

	@Test
	public void foreignExpenseTakesItsRateFromTheDestinationDialog() {
		ExpensesGroupActivity group = openNewGroup();
		AbroadDetailsActivity details = addExpense(group, R.id.rate_international, AbroadDetailsActivity.class);
		click(details, R.id.destination);
		ListView destinations = ((HeaderListView) latestDialog().findViewById(R.id.listView)).getListView();
		assertEquals(159 + 5, destinations.getAdapter().getCount());
		int position = position(destinations, "Tyskland");
		// The destination row shows the daily meal rate, here 750 NOK.
		assertEquals("Tyskland | Kost: 750 NOK", row(destinations, position));
		click(destinations.getAdapter().getView(position, null, destinations));
		// Picking a row closes the dialog and fills in the destination field.
		assertFalse(latestDialog().isShowing());
		assertEquals("Tyskland", text(details, R.id.destination));

		type(details, R.id.days, "4");
		type(details, R.id.breakfast, "2");
		type(details, R.id.dinner, "1");
		// Four days at 750 gives 3000. Two breakfasts and one dinner take 525 off, which leaves
		// 2475.00 kr.
		assertEquals("2475.00 kr", text(details, R.id.total));
		type(details, R.id.lunch, "9");
		// A lunch count of 9 is capped to the 4 days. Four lunches then lower the total from
		// 2475.00 to 1275.00, which is 300.00 each.
		assertEquals("4", text(details, R.id.lunch));
		assertEquals("1275.00 kr", text(details, R.id.total));
		up(details);

		assertTrue(details.isFinishing());
		Expense saved = new Select().from(Expense.class).executeSingle();
		Abroad germany = new Select().from(Abroad.class).where("state = ?", "Tyskland").executeSingle();
		assertEquals(germany.getId(), saved.governmentType);
		assertEquals(1275.0, saved.amount, 1e-9);
		assertEquals(4, saved.lunch);
		resume(group);
		assertEquals(string(R.string.abroad_prefix) + " Tyskland | 1275.00 kr", row((ListView) group.findViewById(R.id.list), 0));
	}

	@Test
	public void foreignExpenseKeepsItsMealsEditableAndWithinTheDaysWhenChanged() {
		configure();
		// The expense is built directly as a foreign rate expense with 4 days and 3 breakfasts, so
		// the screen opens on stored meal values.
		Expense expense = expense(group("Tur", 0, 0), "", 0, "NOK");
		expense.isGovernment = 2;
		expense.version = 3;
		expense.governmentType = new Select().from(Abroad.class).where("state = ?", "Tyskland").executeSingle().getId();
		expense.governmentQuantity = 4;
		expense.breakfast = 3;
		expense.save();
		AbroadDetailsActivity details = start(AbroadDetailsActivity.class, withId(expense.getId()));

		click(details, R.id.destination);
		ListView destinations = ((HeaderListView) latestDialog().findViewById(R.id.listView)).getListView();
		click(destinations.getAdapter().getView(position(destinations, "Sverige"), null, destinations));
		assertEquals("Sverige", text(details, R.id.destination));
		// After a new destination is picked, the breakfast field must still accept typing.
		assertNotNull(((EditText) details.findViewById(R.id.breakfast)).getKeyListener());
		type(details, R.id.days, "2");
		up(details);
		// Cutting the days to 2 caps the 3 breakfasts to 2 when the screen is left, and the saved
		// amount is 1350.0.
		assertEquals("2", text(details, R.id.breakfast));
		assertEquals(1350.0, new Select().from(Expense.class).executeSingle().amount, 1e-9);
	}

	@Test
	public void foreignExpenseWithoutDestinationOrDaysCanBeDeleted() {
		ExpensesGroupActivity group = openNewGroup();
		AbroadDetailsActivity details = addExpense(group, R.id.rate_international, AbroadDetailsActivity.class);
		// Days are given but no destination, which is still incomplete, so the expense can only be
		// deleted.
		type(details, R.id.days, "3");
		leaveAndDelete(details);
	}
}
