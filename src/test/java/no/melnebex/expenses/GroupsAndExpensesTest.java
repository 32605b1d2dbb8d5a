/*
 * Robolectric tests that drive the group and expense screens as a user would and then check both
 * the widgets and the ActiveAndroid rows they leave behind. Most tests either open a fresh group
 * through openNewGroup and step into its screens with tapMenu, addExpense and startNext, or build
 * the data first with configure, group and expense and then start the screen under test. Leaving a
 * details screen with up is what saves it, so every stored value is read only after up and a check
 * of isFinishing. Reopened screens show updated data only after resume is called on them.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;

import no.melnebex.expenses.activities.ExpenseDetailsActivity;
import no.melnebex.expenses.activities.ExpenseGroupDetailsActivity;
import no.melnebex.expenses.activities.ExpensesActivity;
import no.melnebex.expenses.activities.ExpensesGroupActivity;
import no.melnebex.expenses.adapters.CategoryAdapter;
import no.melnebex.expenses.adapters.CurrencyAdapter;
import no.melnebex.expenses.dialogs.ExpenseHelpDialog;
import no.melnebex.expenses.dialogs.LongClickHelpDialog;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GroupsAndExpensesTest extends AppTestCase {

	/**
	 * Confirms a date dialog and then a time dialog, in that order, because the time dialog only
	 * appears as the latest dialog once the date has been accepted. Months are zero-based here, as
	 * in DatePicker, so month 2 shows as 03.
	 */
	private static void pickDateAndTime(int year, int month, int day, int hour, int minute) {
		FixDatePickerDialog date = (FixDatePickerDialog) latestDialog();
		date.updateDate(year, month, day);
		click(date.getButton(AlertDialog.BUTTON_POSITIVE));
		FixTimePickerDialog time = (FixTimePickerDialog) latestDialog();
		time.updateTime(hour, minute);
		click(time.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void groupIsAddedEditedAndListedWithItsDates() throws Exception {
		ExpensesGroupActivity group = openNewGroup();
		// The menu item with id 200 is expected to start the group details screen, which startNext
		// then picks up.
		tapMenu(group, 200);
		ExpenseGroupDetailsActivity details = startNext(group, ExpenseGroupDetailsActivity.class);

		type(details, R.id.title, "Kundemøte Oslo");
		// The action bar title follows the typed title while the user is still typing, before
		// anything is saved.
		assertEquals("Kundemøte Oslo", details.getSupportActionBar().getTitle());
		click(details, R.id.start_date_button);
		// Year 2026, month 2 (zero-based), day 10 and 09:30 display as "10.03.2026 09:30".
		pickDateAndTime(2026, 2, 10, 9, 30);
		assertEquals("10.03.2026 09:30", text(details, R.id.start_date));
		// The end date row stays hidden until the group is marked as travel.
		assertEquals(View.GONE, details.findViewById(R.id.end_date_layout).getVisibility());
		click(details, R.id.is_travel);
		assertEquals(View.VISIBLE, details.findViewById(R.id.end_date_layout).getVisibility());
		click(details, R.id.end_date_button);
		pickDateAndTime(2026, 2, 12, 18, 0);
		// A comma decimal is accepted, so "150,5" is stored as 150.5.
		type(details, R.id.prepayment_amount, "150,5");
		type(details, R.id.description, "Messe");
		up(details);

		assertTrue(details.isFinishing());
		ExpenseGroup saved = new Select().from(ExpenseGroup.class).executeSingle();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		assertEquals("Kundemøte Oslo", saved.title);
		assertEquals("10.03.2026 09:30", format.format(saved.startDate));
		assertEquals("12.03.2026 18:00", format.format(saved.endDate));
		assertEquals(1, (int) saved.isTravel);
		assertEquals(150.5, saved.prepayment, 1e-9);
		assertEquals("Messe", saved.description);
		// The group screen must be resumed to pick up the title saved by the details screen.
		resume(group);
		assertEquals("Kundemøte Oslo", group.getSupportActionBar().getTitle());
		ListView list = (ListView) start(ExpensesActivity.class, new Intent()).findViewById(R.id.list);
		// Row 0 is the header of the open status, so the new group is row 1. Its total is 0.00 kr
		// even though the prepayment is 150.50, so the main list does not take the prepayment off.
		assertEquals("Kundemøte Oslo | 10.03.2026 - 12.03.2026 | 0.00 kr", row(list, 1));
	}

	@Test
	public void leavingAGroupWithoutTitleOffersToDeleteIt() {
		ExpensesGroupActivity group = openNewGroup();
		tapMenu(group, 200);
		ExpenseGroupDetailsActivity details = startNext(group, ExpenseGroupDetailsActivity.class);
		// Going up with no title must not finish the screen. It shows the missing-fields alert
		// instead.
		up(details);

		assertFalse(details.isFinishing());
		assertEquals(string(R.string.expense_missing_fields_title), shadowOf(latestAlert()).getTitle());
		// The negative button deletes the group and returns to the main list with
		// FLAG_ACTIVITY_CLEAR_TOP set.
		clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, new Select().from(ExpenseGroup.class).execute().size());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, startNext(details, ExpensesActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void mainListShowsEachStatusUnderItsHeaderWithConvertedTotals() {
		// The second argument to group decides which status header the group is listed under (0, 1
		// or 2).
		configure();
		ExpenseGroup open = group("Åpen", 0, 0);
		expense(open, "Hotell", 100, "EUR");
		expense(open, "Taxi", 50, "NOK");
		ExpenseGroup sent = group("Sendt", 1, 0);
		Expense frozen = expense(sent, "Fly", 10, "EUR");
		// A fixed amount and currency freeze the sent expense at 80.00 kr, instead of converting
		// its 10 EUR.
		frozen.fixedAmount = 80.0;
		frozen.fixedCurrency = "NOK";
		frozen.save();
		group("Betalt", 2, 0);
		expense(new Select().from(ExpenseGroup.class).where("title = ?", "Betalt").executeSingle(), "Tog", 20, "NOK");
		group("Tom", 2, 0);

		ListView list = (ListView) start(ExpensesActivity.class, new Intent()).findViewById(R.id.list);

		// Seven rows in all: three status headers plus four groups. The empty group "Tom" is
		// listed too, with 0.00 kr.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(string(R.string.expense_group_open), row(list, 0));
		// 100 EUR plus 50 NOK gives 839.95 kr, so under the rates set by configure, 100 EUR
		// converts to 789.95 kr.
		assertTrue(row(list, 1), row(list, 1).startsWith("Åpen | ") && row(list, 1).endsWith(" | 839.95 kr"));
		assertEquals(string(R.string.expense_group_sent), row(list, 2));
		assertTrue(row(list, 3), row(list, 3).endsWith(" | 80.00 kr"));
		assertEquals(string(R.string.expense_group_refunded), row(list, 4));
		assertTrue(row(list, 5).startsWith("Betalt | "));
		assertTrue(row(list, 6), row(list, 6).startsWith("Tom | ") && row(list, 6).endsWith(" | 0.00 kr"));
		// A group row's item id is the group's database id. A header row is not enabled, so it
		// cannot be clicked.
		assertEquals(open.getId().longValue(), list.getAdapter().getItemId(1));
		assertFalse(list.getAdapter().isEnabled(2));
	}

	@Test
	public void customExpenseIsMadeAndListedWithTheNetTotal() {
		ExpensesGroupActivity group = openNewGroup();
		ExpenseGroup saved = new Select().from(ExpenseGroup.class).executeSingle();
		// The prepayment is stored directly, before the expense is added, so the net total below
		// subtracts it.
		saved.prepayment = 100.0;
		saved.save();
		ExpenseDetailsActivity details = addExpense(group, R.id.custom, ExpenseDetailsActivity.class);

		type(details, R.id.title, "Middag");
		Spinner category = (Spinner) details.findViewById(R.id.category);
		CategoryAdapter categories = (CategoryAdapter) category.getAdapter();
		// The "other" category is expected as the last entry of the category spinner.
		assertEquals(string(R.string.category_other), texts(categories.getView(categories.getCount() - 1, null, category)));
		Category food = new Select().from(Category.class).where("name = ?", "food").executeSingle();
		category.setSelection(categories.getIndexFor(food.getId()));
		type(details, R.id.amount, "200,00");
		Spinner currency = (Spinner) details.findViewById(R.id.currency);
		currency.setSelection(((CurrencyAdapter) currency.getAdapter()).getIndexFor("EUR"));
		click(details, R.id.date_button);
		DatePickerDialog date = (DatePickerDialog) latestDialog();
		date.updateDate(2026, 2, 10);
		click(date.getButton(AlertDialog.BUTTON_POSITIVE));
		// Ticking multiple days reveals the end date button, which the next click depends on.
		click(details, R.id.is_multipledays);
		click(details, R.id.end_date_button);
		date = (DatePickerDialog) latestDialog();
		date.updateDate(2026, 2, 11);
		click(date.getButton(AlertDialog.BUTTON_POSITIVE));
		up(details);
		assertTrue(details.isFinishing());
		resume(group);

		Expense expense = new Select().from(Expense.class).executeSingle();
		assertEquals(food.getId(), expense.category);
		assertEquals("EUR", expense.currency);
		ListView list = (ListView) group.findViewById(R.id.list);
		// The row keeps the expense's own currency (200.00 €). The prepayment follows as a
		// separate row.
		assertEquals("Middag | 10.03.2026 - 11.03.2026 | 200.00 €", row(list, 0));
		assertEquals(string(R.string.prepayment) + " | 100.00 kr", row(list, 1));
		// The net total is 200 EUR converted to 1579.90 kr, minus the 100.00 kr prepayment, which
		// gives 1479.90 kr.
		assertEquals("1479.90 kr", text(group, R.id.total_amount));
	}

	@Test
	public void unreadablePrepaymentOrAmountKeepsTheStoredValue() {
		ExpensesGroupActivity group = openNewGroup();
		ExpenseGroup saved = new Select().from(ExpenseGroup.class).executeSingle();
		saved.title = "Tur";
		saved.prepayment = 50.0;
		saved.save();
		tapMenu(group, 200);
		ExpenseGroupDetailsActivity details = startNext(group, ExpenseGroupDetailsActivity.class);
		// An empty prepayment field still lets the screen finish and leaves the stored 50.0 in
		// place.
		type(details, R.id.prepayment_amount, "");
		up(details);
		assertTrue(details.isFinishing());
		assertEquals(50.0, new Select().from(ExpenseGroup.class).executeSingle().prepayment, 1e-9);

		Expense expense = expense(saved, "Middag", 200, "NOK");
		ExpenseDetailsActivity expenseDetails = start(ExpenseDetailsActivity.class, withId(expense.getId()));
		// "1.234,50" is not read as a number, and the test expects the stored amount of 200 to
		// stay.
		type(expenseDetails, R.id.amount, "1.234,50");
		up(expenseDetails);
		assertTrue(expenseDetails.isFinishing());
		assertEquals(200.0, new Select().from(Expense.class).executeSingle().amount, 1e-9);
	}

	@Test
	public void scrollingAMixedExpenseListShowsEachRowInItsOwnLayout() {
		configure();
		ExpenseGroup saved = group("Tur", 0, 0);
		for (int i = 0; i < 12; i++) {
			Expense expense = expense(saved, "Utgift " + i, 10, "NOK");
			// Every third expense (i = 0, 3, 6, 9) is a rate expense, so the list mixes row
			// layouts from different expense kinds.
			expense.isGovernment = i % 3 == 0 ? 1 : 0;
			expense.save();
		}
		ListView list = (ListView) start(ExpensesGroupActivity.class, withId(saved.getId())).findViewById(R.id.list);
		// Jumping to the end, the start, the end again and then row 3 makes the list reuse row
		// views between positions. Each visible child's text must then match the adapter's text
		// for its position, which proves that no row is shown in another row's layout.
		for (int position : new int[] { 12, 0, 12, 3 }) {
			list.setSelection(position);
			idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				assertEquals(row(list, list.getFirstVisiblePosition() + i), texts(list.getChildAt(i)));
			}
		}
		// After the final jump to row 3 the list must really be scrolled away from the top.
		assertTrue(list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void customExpenseWithMissingFieldsCanBeDeleted() {
		ExpensesGroupActivity group = openNewGroup();
		ExpenseDetailsActivity details = addExpense(group, R.id.custom, ExpenseDetailsActivity.class);
		type(details, R.id.title, "Uten kategori");
		up(details);

		assertFalse(details.isFinishing());
		// The positive button of the missing-fields alert keeps the user on the screen to go on
		// editing.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(details.isFinishing());
		leaveAndDelete(details);
	}

	@Test
	public void longClickDeletesAnExpenseAndTheTotalFollows() {
		configure();
		ExpenseGroup saved = group("Tur", 0, 0);
		expense(saved, "Buss", 30, "NOK");
		Expense taxi = expense(saved, "Taxi", 70, "NOK");
		ExpensesGroupActivity group = start(ExpensesGroupActivity.class, withId(saved.getId()));
		assertEquals("100.00 kr", text(group, R.id.total_amount));

		ListView list = (ListView) group.findViewById(R.id.list);
		// The long click is fired through the listener itself, at row 1 with the taxi's id, which
		// opens a dialog of actions.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, taxi.getId());
		idle();
		ListView actions = (ListView) latestDialog().findViewById(R.id.list);
		// Action 0 deletes the expense. The row count and the total must both update without
		// reopening the screen.
		actions.performItemClick(null, 0, 0);
		idle();

		assertNull(new Select().from(Expense.class).where("Id = ?", taxi.getId()).executeSingle());
		list = (ListView) group.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("30.00 kr", text(group, R.id.total_amount));
	}

	@Test
	public void helpDialogsShowUntilDontShowAgainIsTicked() {
		// Clearing the preferences unsets every "hidden" flag for the help dialogs before the loop
		// starts. The privacy flag and the last update time are set here so that they are already
		// in place when the screens open.
		prefs().edit().clear().putBoolean(string(R.string.preferences_privacy), true)
				.putLong(string(R.string.preferences_lastupdate), System.currentTimeMillis()).commit();
		configure();
		ExpenseGroup saved = group("Tur", 0, 0);
		Expense expense = expense(saved, "Buss", 30, "NOK");

		int[] hiddenBy = { R.string.preferences_expenses_group_longclick_help_hidden,
				R.string.preferences_expenses_longclick_help_hidden, R.string.preferences_expenses_help_hidden };
		Class<?>[] dialogs = { LongClickHelpDialog.class, LongClickHelpDialog.class, ExpenseHelpDialog.class };
		// Each screen is opened twice with its help dialog shown: first without ticking "don't
		// show again", which leaves the flag false, then with it ticked, which sets the flag true.
		// A third opening must then show no new dialog.
		for (int i = 0; i < 3; i++) {
			for (boolean tick : new boolean[] { false, true }) {
				int shown = ShadowDialog.getShownDialogs().size();
				openScreen(i, saved, expense);
				assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
				assertEquals(dialogs[i], latestDialog().getClass());
				if (tick) click(latestDialog().findViewById(R.id.checkBox));
				click(latestDialog().findViewById(R.id.ok));
				assertEquals(tick, prefs().getBoolean(string(hiddenBy[i]), false));
			}
			int shown = ShadowDialog.getShownDialogs().size();
			openScreen(i, saved, expense);
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		}
	}

	/**
	 * Index 0 opens the main list, 1 the group screen and 2 the expense details screen. These
	 * match the order of hiddenBy and dialogs.
	 */
	private static void openScreen(int which, ExpenseGroup group, Expense expense) {
		if (which == 0) start(ExpensesActivity.class, new Intent());
		else if (which == 1) start(ExpensesGroupActivity.class, withId(group.getId()));
		else start(ExpenseDetailsActivity.class, withId(expense.getId()));
	}
}
