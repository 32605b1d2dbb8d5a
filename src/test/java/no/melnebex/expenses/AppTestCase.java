package no.melnebex.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.melnebex.expenses.activities.ExpensesActivity;
import no.melnebex.expenses.activities.ExpensesGroupActivity;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test in a fresh app whose reference data is seeded, whose privacy policy is accepted,
 * whose help dialogs are hidden and whose currency rates count as fresh (so no fetch leaves this
 * machine). Tests of those steps undo the matching preference.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Context context;

	@Before
	public void prepareApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Crouton keeps its queue in a static; a new app starts with none pending.
		Crouton.cancelAllCroutons();
		waitForBackground();
		prefs().edit()
				.putBoolean(string(R.string.preferences_privacy), true)
				.putBoolean(string(R.string.preferences_expenses_help_hidden), true)
				.putBoolean(string(R.string.preferences_expenses_longclick_help_hidden), true)
				.putBoolean(string(R.string.preferences_expenses_group_longclick_help_hidden), true)
				.putLong(string(R.string.preferences_lastupdate), System.currentTimeMillis())
				.commit();
	}

	protected String string(int id) {
		return context.getString(id);
	}

	protected android.content.SharedPreferences prefs() {
		return context.getSharedPreferences(string(R.string.preferences), Context.MODE_PRIVATE);
	}

	/** Waits until the AsyncTasks started so far have run, then runs what they posted back. */
	protected static void waitForBackground() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(30, TimeUnit.SECONDS)) {
			throw new AssertionError("background work did not finish");
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills in the settings that needSetup asks for, in NOK. */
	protected static Configuration configure() {
		Configuration configuration = new Select().from(Configuration.class).executeSingle();
		configuration.name = "Kari Nordmann";
		configuration.company = "Melnebex AS";
		configuration.senderEmail = "kari@example.com";
		configuration.telephone = "12345678";
		configuration.recipientEmail = "lonn@example.com";
		configuration.currency = "NOK";
		configuration.save();
		return configuration;
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Brings a screen back to the front, as when the one above it closes. */
	protected static void resume(Activity activity) {
		controllers.get(activity).pause().resume();
		idle();
	}

	/** Leaving shows the missing-fields alert, whose delete button removes the expense and closes. */
	protected static void leaveAndDelete(Activity details) {
		up(details);
		org.junit.Assert.assertFalse(details.isFinishing());
		clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
		org.junit.Assert.assertTrue(details.isFinishing());
		org.junit.Assert.assertEquals(0, new Select().from(Expense.class).execute().size());
	}

	/** Configures the app, adds a group from the main menu and returns its screen. */
	protected static ExpensesGroupActivity openNewGroup() {
		configure();
		ExpensesActivity main = start(ExpensesActivity.class, new Intent());
		tapMenu(main, 100);
		return startNext(main, ExpensesGroupActivity.class);
	}

	/** Picks a type in the group screen's add dialog and returns the screen it opens. */
	protected static <T extends Activity> T addExpense(ExpensesGroupActivity group, int typeButton, Class<T> screen) {
		tapMenu(group, 100);
		click(latestDialog().findViewById(typeButton));
		return startNext(group, screen);
	}

	protected static ExpenseGroup group(String title, int status, double prepayment) {
		ExpenseGroup group = new ExpenseGroup();
		group.title = title;
		group.status = status;
		group.prepayment = prepayment;
		group.save();
		return group;
	}

	protected static Expense expense(ExpenseGroup group, String title, double amount, String currency) {
		Expense expense = new Expense();
		expense.expenseGroupId = group.getId();
		expense.title = title;
		expense.category = new Select().from(Category.class).where("name = ?", "food").executeSingle().getId();
		expense.amount = amount;
		expense.currency = currency;
		expense.fixedAmount = amount;
		expense.fixedCurrency = currency;
		expense.save();
		return expense;
	}

	protected static Intent withId(Object id) {
		return new Intent().putExtra("ID", id.toString());
	}

	/** The texts of a list row, as a person reads them, joined by " | ". */
	protected static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	protected static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String part = texts(((ViewGroup) view).getChildAt(i));
				if (part.length() > 0) text.append(text.length() > 0 ? " | " : "").append(part);
			}
		}
		return text.toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
		}
		return start(expected, intent);
	}

	/** Picks the options-menu item with the given order, as a tap on it would. */
	protected static void tapMenu(Activity activity, int order) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getOrder() == order) {
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item with order " + order);
	}

	/** Leaves a screen by its action bar's Up arrow. */
	protected static void up(Activity activity) {
		activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, android.R.id.home, 0, "Up"));
		idle();
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	protected static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void clickAlertButton(int which) {
		click(latestAlert().getButton(which));
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
