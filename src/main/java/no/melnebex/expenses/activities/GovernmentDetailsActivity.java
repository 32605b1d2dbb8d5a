/*
 * Lets the user pick a government rate and a quantity for one stored expense, shows their product
 * as a read-only total, and writes the form back when the screen is left. onCreate loads the
 * expense and then its group, and drawGui reads both. Spinner and quantity changes run
 * reloadTotal, which save also calls to get the stored amount. Back and Up both pass through
 * finish, which either saves or shows an alert offering to stay or delete the expense.
 */
package no.melnebex.expenses.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.adapters.GovernmentRateAdapter;
import no.melnebex.expenses.dialogs.ExpenseHelpDialog;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.GovernmentRate;
import no.melnebex.expenses.model.Status;

/**
 * Edit screen for a domestic government-rate expense: the chosen rate times the quantity gives the
 * amount in NOK.
 */
public class GovernmentDetailsActivity extends ActionBarActivity {

	/**
	 * Loaded once in onCreate and changed in place by save; the alert's delete button removes it.
	 */
	private Expense expense;
	private ExpenseGroup expenseGroup;
	private ActionBar actionBar;
	private Spinner rate;
	private EditText quantity;
	private EditText total;
	private CheckBox checkbox1;
	private CheckBox checkbox2;
	private EditText description;
	private Button info;
	/**
	 * Built with the expense's version; spinner positions become rates through getItem and stored
	 * type ids through getItemId.
	 */
	private GovernmentRateAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_government_details);
		// The id arrives as a String extra under "ID", as for the other expense screens.
		Long expenseId = Long.parseLong(getIntent().getExtras().getString("ID"));
		expense = new Select().from(Expense.class).where("ID = ?", expenseId).executeSingle();
		expenseGroup = new Select().from(ExpenseGroup.class).where("ID = ?", expense.expenseGroupId).executeSingle();

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.government_rate));
		setTitle(getResources().getString(R.string.government_rate));

		// Runs after both queries because it reads the expense for the initial values and the
		// group for the edit lock.
		drawGui();

		// Show helps and tips until the user hides them
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
		if (!preferences.getBoolean(getResources().getString(R.string.preferences_expenses_help_hidden), false)) {
			ExpenseHelpDialog dialog = new ExpenseHelpDialog(this);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	private void drawGui() {
		rate = (Spinner) findViewById(R.id.rate);
		quantity = (EditText) findViewById(R.id.quantity);
		total = (EditText) findViewById(R.id.total);
		checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
		checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
		description = (EditText) findViewById(R.id.description);
		info = (Button) findViewById(R.id.government_website);
		// Removing the key listener keeps the total visible but stops typing into it, so only
		// reloadTotal writes it.
		total.setKeyListener(null);

		adapter = new GovernmentRateAdapter(this, expense.version);
		rate.setAdapter(adapter);
		// Initial values are set before any listener is attached, so the explicit reloadTotal call
		// below shows the first total.
		rate.setSelection(adapter.getIndexFor(expense.governmentType));
		quantity.setText(Integer.toString(expense.governmentQuantity));
		checkbox1.setChecked(expense.isCheckbox1 == 1);
		checkbox2.setChecked(expense.isCheckbox2 == 1);
		description.setText(expense.description);
		reloadTotal();

		rate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				reloadTotal();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		quantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				reloadTotal();
			}
		});

		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.government_website_url)));
				startActivity(intent);
			}
		});

		// Only pending groups (status 0) can be edited
		if (expenseGroup.status != Status.OPEN) {
			// For a group that is not open, the spinner and boxes are disabled and the text fields
			// lose their key listeners, so values show but can't be changed; finish still saves
			// them as they are.
			rate.setEnabled(false);
			quantity.setKeyListener(null);
			checkbox1.setEnabled(false);
			checkbox2.setEnabled(false);
			description.setKeyListener(null);
		}
	}

	/**
	 * The chosen rate's amount times the quantity, e.g. a deduction of -156 twice gives -312. With
	 * no rate or an unparsable quantity the total is 0.
	 */
	private Double reloadTotal() {
		Double totalValue = 0d;
		GovernmentRate governmentRate = (GovernmentRate) adapter.getItem(rate.getSelectedItemPosition());
		// A rate amount of 2.5 with " 4 " in the field gives 10.0; text such as "4x" throws, the
		// exception is caught, and the total stays 0.
		try {
			if (governmentRate != null)
				totalValue = governmentRate.amount * Integer.parseInt(quantity.getText().toString().trim());
		} catch (NumberFormatException e) {}
		// Always shown in NOK, whatever currency is configured; the two-decimal format follows the
		// default locale, and the same value is returned for save.
		total.setText(String.format("%.2f ", totalValue) + Utils.getInstance(this).getCurrencySymbolFor("NOK"));
		return totalValue;
	}

	@Override
	public void finish() {
		// Leaving requires a rate and a quantity other than empty or "0".
		if (rate.getSelectedItemPosition() <= 0 || quantity.getText().toString().trim().length() == 0 || quantity.getText().toString().trim().equals("0")) {
			// Position 0 counts as no rate, like -1; the quantity is refused only when it is blank
			// or exactly "0" after trimming.
			showMissingFieldsAlert();
		} else {
			save();
			super.finish();
		}
	}

	private void showMissingFieldsAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.expense_missing_fields_title));
		alertDialogBuilder.setMessage(getResources().getString(R.string.expense_missing_fields_message));
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.expense_missing_fields_delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						expense.delete();
						// Calls the superclass finish directly, skipping the check above that
						// would show this alert again.
						GovernmentDetailsActivity.super.finish();
					}
				});
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.expense_missing_fields_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only closes the alert, leaving the user on the screen to fill in the
						// fields.
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
	}

	private void save() {
		// Recomputes the total from the current widgets and refreshes the shown field as a side
		// effect.
		expense.amount = reloadTotal();
		// finish already refuses a blank quantity, but if parsing still fails, the previously
		// stored quantity is kept.
		try {expense.governmentQuantity = Integer.parseInt(quantity.getText().toString().trim());} catch (NumberFormatException e) {}
		// The stored type is the adapter's id for the position, which drawGui turns back into a
		// position through getIndexFor.
		expense.governmentType = adapter.getItemId(rate.getSelectedItemPosition());
		expense.isCheckbox1 = checkbox1.isChecked() ? 1 : 0;
		expense.isCheckbox2 = checkbox2.isChecked() ? 1 : 0;
		expense.description = description.getText().toString();
		expense.save();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation goes through finish(), so the same validation and saving apply.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
