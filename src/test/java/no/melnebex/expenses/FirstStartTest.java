/*
 * Covers the main screen's first-run steps: the privacy policy gate, the settings prompt before
 * any group can be added, opening settings from the menu, and which blank fields needSetup counts
 * as missing.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import no.melnebex.expenses.activities.ExpensesActivity;
import no.melnebex.expenses.activities.ExpensesGroupActivity;
import no.melnebex.expenses.activities.SettingsActivity;
import no.melnebex.expenses.adapters.CurrencyAdapter;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.privacy.PrivacyActivity;

import org.junit.Test;

public class FirstStartTest extends AppTestCase {

	@Test
	public void privacyPolicyComesFirstUntilAccepted() {
		// Undoes the acceptance that prepareApp records, so the main screen opens the privacy
		// screen.
		prefs().edit().remove(string(R.string.preferences_privacy)).commit();

		ExpensesActivity main = start(ExpensesActivity.class, new Intent());
		PrivacyActivity privacy = startNext(main, PrivacyActivity.class);
		// Back is refused; only the accept button closes the policy.
		privacy.onBackPressed();
		assertFalse(privacy.isFinishing());
		click(privacy, R.id.buttonAccept);

		assertTrue(privacy.isFinishing());
		assertEquals(PrivacyActivity.RET_CODE_GO_AHEAD, shadowOf(privacy).getResultCode());
		assertTrue(prefs().getBoolean(string(R.string.preferences_privacy), false));
		ExpensesActivity again = start(ExpensesActivity.class, new Intent());
		// With the policy accepted, a second start opens no other screen.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void settingsAreAskedForThenSavedAndLetAGroupBeAdded() {
		ExpensesActivity main = start(ExpensesActivity.class, new Intent());
		// Order 100 is the add-group item; with empty settings it shows the setup alert and
		// creates no group.
		tapMenu(main, 100);
		AlertDialog setup = latestAlert();
		assertTrue(setup.isShowing());
		assertEquals(0, new Select().from(ExpenseGroup.class).execute().size());
		// The positive button opens the settings screen.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);

		SettingsActivity settings = startNext(main, SettingsActivity.class);
		((EditText) settings.findViewById(R.id.name)).setText("Kari Nordmann");
		((EditText) settings.findViewById(R.id.company)).setText("Melnebex AS");
		((EditText) settings.findViewById(R.id.sender_email)).setText("kari@example.com");
		((EditText) settings.findViewById(R.id.telephone)).setText("12345678");
		((EditText) settings.findViewById(R.id.recipient_email)).setText("lonn@example.com");
		Spinner currency = (Spinner) settings.findViewById(R.id.currency);
		currency.setSelection(((CurrencyAdapter) currency.getAdapter()).getIndexFor("SEK"));
		// Leaving by Up runs finish, which saves the fields.
		up(settings);
		assertTrue(settings.isFinishing());

		Configuration saved = new Select().from(Configuration.class).executeSingle();
		assertEquals("Kari Nordmann", saved.name);
		assertEquals("lonn@example.com", saved.recipientEmail);
		assertEquals("SEK", saved.currency);
		// The symbol now follows the saved SEK currency.
		assertEquals("kr", Utils.getInstance(context).getCurrencySymbol());
		// With settings filled in, the same item starts the group screen and one group is stored.
		tapMenu(main, 100);
		startNext(main, ExpensesGroupActivity.class);
		assertEquals(1, new Select().from(ExpenseGroup.class).execute().size());
	}

	@Test
	public void settingsOpenFromTheMenuAndShowTheStoredValues() {
		configure();
		ExpensesActivity main = start(ExpensesActivity.class, new Intent());
		// Order 200 opens settings.
		tapMenu(main, 200);
		SettingsActivity settings = startNext(main, SettingsActivity.class);
		assertEquals("Melnebex AS", ((EditText) settings.findViewById(R.id.company)).getText().toString());
		assertEquals("NOK", ((no.melnebex.expenses.model.Currency) ((Spinner) settings.findViewById(R.id.currency)).getSelectedItem()).name);
	}

	@Test
	public void needSetupTreatsBlankAfterTrimAsMissing() {
		Configuration configuration = configure();
		assertFalse(configuration.needSetup());
		configuration.telephone = "  ";
		// A whitespace-only value counts as missing, as does the empty name below.
		assertTrue(configuration.needSetup());
		configuration.telephone = "1";
		configuration.name = "";
		assertTrue(configuration.needSetup());
		configuration.name = "a";
		configuration.recipientEmail = "";
		configuration.currency = "";
		// An empty recipient email and an empty currency still pass, so needSetup does not check
		// those two.
		assertFalse(configuration.needSetup());
	}
}
