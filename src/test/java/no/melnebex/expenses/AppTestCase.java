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

import com.activeandroid.query.Select;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.melnebex.expenses.model.Configuration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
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
