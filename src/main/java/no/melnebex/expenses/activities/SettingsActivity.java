/*
 * onCreate copies the first Configuration row into the text fields and the currency spinner, and
 * finish copies every field back before saving. The menu handler sends Up through finish as well.
 */
package no.melnebex.expenses.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import no.melnebex.expenses.R;
import no.melnebex.expenses.adapters.CurrencyAdapter;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.Currency;

/**
 * Edits the single Configuration row: the sender's details, the recipient and the currency the
 * totals are shown in. Changes are saved when the screen is left.
 */
public class SettingsActivity extends ActionBarActivity {

	private Configuration configuration;
	private EditText name;
	private EditText company;
	private EditText senderEmail;
	private EditText telephone;
	private EditText recipientEmail;
	private Spinner currency;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// executeSingle returns the first row; the row must already exist, because every line
		// below reads it.
		configuration = new Select().from(Configuration.class).executeSingle();

		name = (EditText) findViewById(R.id.name);
		company = (EditText) findViewById(R.id.company);
		senderEmail = (EditText) findViewById(R.id.sender_email);
		telephone = (EditText) findViewById(R.id.telephone);
		recipientEmail = (EditText) findViewById(R.id.recipient_email);
		currency = (Spinner) findViewById(R.id.currency);

		CurrencyAdapter currencyAdapter = new CurrencyAdapter(this);
		currency.setAdapter(currencyAdapter);

		name.setText(configuration.name);
		company.setText(configuration.company);
		senderEmail.setText(configuration.senderEmail);
		telephone.setText(configuration.telephone);
		recipientEmail.setText(configuration.recipientEmail);
		// The adapter turns the stored currency name into a spinner position.
		currency.setSelection(currencyAdapter.getIndexFor(configuration.currency));
	}

	@Override
	public void finish() {
		// Both Back and Up come through here, so every exit saves.
		configuration.name = name.getText().toString();
		configuration.company = company.getText().toString();
		configuration.senderEmail = senderEmail.getText().toString();
		configuration.telephone = telephone.getText().toString();
		configuration.recipientEmail = recipientEmail.getText().toString();
		// Stores the selected Currency's name, not its position, so the spinner must have a
		// selection when the screen closes.
		configuration.currency = ((Currency) currency.getSelectedItem()).name;
		// Saved before super.finish, so the row is written even when nothing changed.
		configuration.save();
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added; Up on the action bar is the only menu action handled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		return true;
	}
}
