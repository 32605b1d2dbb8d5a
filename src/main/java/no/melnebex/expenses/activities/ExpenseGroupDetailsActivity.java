/*
 * Shows and edits one expense group, loaded in onCreate from the long "ID" extra. drawGui binds
 * the fields to the record and locks them when the group's status is not OPEN. It also wires
 * listeners: a live title, date-then-time pickers for the start and end dates, and a travel box
 * that shows or hides the end-date row. The text fields carry the working state, and dates move
 * between the pickers and save only as text in Utils' date-time format. Leaving goes through
 * finish, which either saves the record and closes or offers to fix or delete the group.
 */
package no.melnebex.expenses.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.activeandroid.query.Select;

import java.text.ParseException;
import java.util.Date;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Status;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;

public class ExpenseGroupDetailsActivity extends ActionBarActivity {

	/**
	 * The stored record behind this screen; save copies the field texts back into it and persists
	 * it.
	 */
	private ExpenseGroup expenseGroup;
	private Long id;
	private EditText title;
	private EditText startDate;
	private ImageButton startDateButton;
	private EditText endDate;
	private ImageButton endDateButton;
	private LinearLayout endDateLayout;
	private CheckBox isTravelCheckbox;
	private EditText prepayment;
	private EditText description;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_expense_group_details);

		// The id is pasted straight into the where clause, and executeSingle returns the first
		// matching row.
		this.id = getIntent().getExtras().getLong("ID");
		this.expenseGroup = new Select().from(ExpenseGroup.class)
				.where("ID = " + this.id).executeSingle();

		// Must run before the action bar and drawGui use title and description, so that both are
		// strings rather than null.
		preventNull(this.expenseGroup);

		// set title with group title
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(this.expenseGroup.title);
		this.setTitle(this.expenseGroup.title);

		drawGui();
	}

	// prevent null values
	private void preventNull(ExpenseGroup group) {
		if (group.title == null) {
			group.title = "";
		}
		if (group.description == null) {
			group.description = "";
		}
	}

	/**
	 * The view lookups come first because everything later in this method, and the listeners it
	 * installs, read these fields.
	 */
	private void drawGui() {
		this.title = (EditText) findViewById(R.id.title);
		this.startDate = (EditText) findViewById(R.id.start_date);
		this.startDateButton = (ImageButton) findViewById(R.id.start_date_button);
		this.endDate = (EditText) findViewById(R.id.end_date);
		this.endDateButton = (ImageButton) findViewById(R.id.end_date_button);
		this.endDateLayout = (LinearLayout) findViewById(R.id.end_date_layout);
		this.isTravelCheckbox = (CheckBox) findViewById(R.id.is_travel);
		this.prepayment = (EditText) findViewById(R.id.prepayment_amount);
		this.description = (EditText) findViewById(R.id.description);

		// draw headers
		TextView textDetails = ((TextView) ((LinearLayout) findViewById(R.id.header_details))
				.findViewById(R.id.left_text));
		textDetails.setText(getResources().getString(
				R.string.expense_group_details_header).toUpperCase());

		TextView textPrepayment = ((TextView) ((LinearLayout) findViewById(R.id.header_prepayment))
				.findViewById(R.id.left_text));
		textPrepayment.setText(getResources().getString(
				R.string.expense_group_prepayment_header).toUpperCase());

		TextView textDescription = ((TextView) ((LinearLayout) findViewById(R.id.header_description))
				.findViewById(R.id.left_text));
		textDescription.setText(getResources().getString(
				R.string.expense_group_description).toUpperCase());

		// only groups that are not sent yet can be edited
		if (this.expenseGroup.status != Status.OPEN) {
			// Removing the key listener keeps the text visible but stops typing. finish still
			// calls save, which writes the unchanged values back.
			this.title.setKeyListener(null);

			this.startDateButton.setEnabled(false);
			this.endDateButton.setEnabled(false);
			this.isTravelCheckbox.setEnabled(false);

			this.prepayment.setKeyListener(null);
			this.description.setKeyListener(null);
		}

		this.title.setText(this.expenseGroup.title);
		this.title.setHint(getResources().getString(
				R.string.expense_group_default_title));
		// The default locale decides the decimal mark, so 12.5 can appear as "12,50"; save swaps
		// the comma back before parsing.
		this.prepayment.setText(String.format("%.2f",
				this.expenseGroup.prepayment));
		this.description.setText(this.expenseGroup.description);
		// isTravel is stored as an int, where 1 means a travel group and 0 does not.
		this.isTravelCheckbox
				.setChecked(this.expenseGroup.isTravel == 1 ? true : false);

		// dates
		this.startDate.setText(Utils.getInstance(this)
				.getSimpleDateTimeFormat().format(this.expenseGroup.startDate));
		// A non-travel group hides the end-date row, and its endDate is never formatted into the
		// field here.
		if (this.expenseGroup.isTravel == 0) {
			this.endDateLayout.setVisibility(View.GONE);
		} else {
			this.endDate.setText(Utils.getInstance(this)
					.getSimpleDateTimeFormat()
					.format(this.expenseGroup.endDate));
		}

		// this will make the title live
		this.title.addTextChangedListener(new TextWatcher() {
			// Runs on every keystroke; an empty title falls back to the same default text that the
			// hint shows.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String title = ExpenseGroupDetailsActivity.this.title
						.getText().toString();
				if (title.length() == 0) {
					title = getResources().getString(
							R.string.expense_group_default_title);
				}

				ExpenseGroupDetailsActivity.this.setTitle(title);
				ExpenseGroupDetailsActivity.this.actionBar.setTitle(title);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// set listener to startDate button which will show a DateTime picker
		// dialog
		this.startDateButton.setOnClickListener(new View.OnClickListener() {
			// Seeds both pickers from the field's current text; when the text can't be parsed, the
			// current time is used.
			public void onClick(final View v) {
				Date tmpDate;
				try {
					tmpDate = Utils
							.getInstance(ExpenseGroupDetailsActivity.this)
							.getSimpleDateTimeFormat()
							.parse(ExpenseGroupDetailsActivity.this.startDate
									.getText().toString());

				} catch (ParseException e) {
					// we have no date, so set to now
					e.printStackTrace();
					tmpDate = new Date();
				}
				final Date selectedDate = tmpDate;

				// Picking a date only opens the time dialog, and the field changes only once a
				// time is set, so a full date and time is always written together.
				final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, final int year,
							final int monthOfYear, final int dayOfMonth) {
						final FixTimePickerDialog timePickerDialog = new FixTimePickerDialog(
								v.getContext(), new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(
											TimePicker timePickerView,
											final int hourOfDay, int minute) {
										// The new Date starts from now, so seconds and
										// milliseconds are taken from the current clock. The
										// deprecated setters take the year minus 1900 and a
										// 0-based month, matching what the picker delivers. The
										// day starts at 1 so that today's day of month can't roll
										// a shorter month over into the next.
										final Date date = new Date();
										date.setDate(1);
										date.setYear(year - 1900);
										date.setMonth(monthOfYear);
										date.setDate(dayOfMonth);
										date.setHours(hourOfDay);
										date.setMinutes(minute);

										ExpenseGroupDetailsActivity.this.startDate
												.setText(Utils
														.getInstance(
																ExpenseGroupDetailsActivity.this)
														.getSimpleDateTimeFormat()
														.format(date));
										timePickerView.clearFocus();
									}
								}, selectedDate.getHours(),
								selectedDate.getMinutes(), true);
						// Non-cancelable, so the back key cannot dismiss the dialog halfway
						// through; only its own buttons close it.
						timePickerDialog.setCancelable(false);
						timePickerDialog.show();
					}
				};

				// Date.getYear counts from 1900, so 2015 is stored as 115 and 1900 is added back.
				// Date.getMonth is already 0-based, as the picker expects.
				final FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(
						ExpenseGroupDetailsActivity.this, dateSetListener,
						selectedDate.getYear() + 1900,
						selectedDate.getMonth(), selectedDate.getDate());
				datePickerDialog.setCancelable(false);
				datePickerDialog.show();
			}
		});

		// set listener to endDate button which will show a DateTime picker
		// dialog
		this.endDateButton.setOnClickListener(new View.OnClickListener() {
			// Same flow as the start date, but it reads and writes the end-date field. An empty
			// field, as for a group that has not yet been a travel group, fails to parse and
			// starts from now.
			public void onClick(final View v) {
				Date tmpDate;
				try {
					tmpDate = Utils
							.getInstance(ExpenseGroupDetailsActivity.this)
							.getSimpleDateTimeFormat()
							.parse(ExpenseGroupDetailsActivity.this.endDate
									.getText().toString());

				} catch (ParseException e) {
					// we have no date, so set to now
					e.printStackTrace();
					tmpDate = new Date();
				}
				final Date selectedDate = tmpDate;

				final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, final int year,
							final int monthOfYear, final int dayOfMonth) {
						final FixTimePickerDialog timePickerDialog = new FixTimePickerDialog(
								v.getContext(), new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(
											TimePicker timePickerView,
											final int hourOfDay, int minute) {
										final Date date = new Date();
										// Example: on 31 January 2015, calling setMonth(1) without
										// first setting day 1 gives 31 February, which rolls to 3
										// March. The later setDate would then land in March.
										date.setDate(1);
										date.setYear(year - 1900);
										date.setMonth(monthOfYear);
										date.setDate(dayOfMonth);
										date.setHours(hourOfDay);
										date.setMinutes(minute);

										ExpenseGroupDetailsActivity.this.endDate
												.setText(Utils
														.getInstance(
																ExpenseGroupDetailsActivity.this)
														.getSimpleDateTimeFormat()
														.format(date));
									}
								}, selectedDate.getHours(),
								selectedDate.getMinutes(), true);
						timePickerDialog.setCancelable(false);
						timePickerDialog.show();
					}
				};

				final FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(
						ExpenseGroupDetailsActivity.this, dateSetListener,
						selectedDate.getYear() + 1900,
						selectedDate.getMonth(), selectedDate.getDate());
				datePickerDialog.setCancelable(false);
				datePickerDialog.show();
			}
		});

		// set listener to isTravel switcher
		this.isTravelCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking only reveals the row and does not fill the field. Unchecking
						// hides it and resets the text to the stored end date, or to the
						// start-date text if there is none. That value matters only if the box is
						// checked again, because save reads the field only while checked.
						if (isChecked) {
							ExpenseGroupDetailsActivity.this.endDateLayout
									.setVisibility(View.VISIBLE);
						} else {
							ExpenseGroupDetailsActivity.this.endDateLayout
									.setVisibility(View.GONE);
							if (ExpenseGroupDetailsActivity.this.expenseGroup.endDate != null) {
								ExpenseGroupDetailsActivity.this.endDate
										.setText(Utils
												.getInstance(
														ExpenseGroupDetailsActivity.this)
												.getSimpleDateTimeFormat()
												.format(ExpenseGroupDetailsActivity.this.expenseGroup.endDate));
							} else {
								ExpenseGroupDetailsActivity.this.endDate
										.setText(ExpenseGroupDetailsActivity.this.startDate
												.getText().toString());
							}
						}
					}
				});
	}

	// verifies userdata and goes back to previous page if data is valid.
	// alert the user if not.
	@Override
	public void finish() {
		// Trimmed checks mean a field of only spaces counts as missing. The end date is required
		// only while the travel box is checked. The home button below calls this method, and so
		// does the default back-key handling.
		if (this.title.getText().toString().trim().length() == 0
				|| this.startDate.getText().toString().trim().length() == 0
				|| (this.isTravelCheckbox.isChecked() && this.endDate.getText()
						.toString().trim().length() == 0)) {
			// The activity stays open and nothing is saved until the user fixes the fields or
			// deletes the group.
			showMissingFieldsAlert();
		} else {
			save();
			super.finish();
		}
	}

	/**
	 * Inflates no items, so the only selection this screen receives is the up arrow enabled in
	 * onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow goes through the validating finish instead of plain navigation. The method
		// returns true for any item.
		if (android.R.id.home == item.getItemId()) {
			this.finish();
		}
		return true;
	}

	/**
	 * Offers two choices. "ok" only dismisses so the user can fill the fields. The delete choice
	 * removes the group through Utils and returns to ExpensesActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, so this screen closes without passing through finish's validation.
	 * The alert is not cancelable, so one of the two must be chosen.
	 */
	private void showMissingFieldsAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(
				R.string.expense_missing_fields_title));
		builder.setMessage(getResources().getString(
				R.string.expense_missing_fields_message));
		builder.setNegativeButton(
				getResources().getString(R.string.expense_missing_fields_delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Utils.getInstance(ExpenseGroupDetailsActivity.this)
								.deleteExpenseGroup(
										ExpenseGroupDetailsActivity.this.expenseGroup
												.getId());

						final Intent intent = new Intent(
								ExpenseGroupDetailsActivity.this,
								ExpensesActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
		builder.setPositiveButton(
				getResources().getString(R.string.expense_missing_fields_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Copies every field into the record and stores it. The caller, finish, has already checked
	 * that the required texts are non-blank.
	 */
	private void save() {
		this.expenseGroup.title = this.title.getText().toString();
		this.expenseGroup.description = this.description.getText().toString();
		// The comma is swapped so that a locale-formatted "12,50" parses as 12.5. Text that is
		// still not a number keeps the stored prepayment.
		try {
			this.expenseGroup.prepayment = Double.parseDouble(this.prepayment
					.getText().toString().replaceAll(",", "."));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			// If the start date fails to parse, isTravel and endDate are skipped too, because they
			// share this try block. The record is still saved with the older values.
			this.expenseGroup.startDate = Utils
					.getInstance(ExpenseGroupDetailsActivity.this)
					.getSimpleDateTimeFormat().parse(this.startDate.getText().toString());

			this.expenseGroup.isTravel = this.isTravelCheckbox.isChecked() ? 1 : 0;
			// The end date is parsed only for travel groups, so unchecking keeps whatever endDate
			// the record already holds.
			if (this.isTravelCheckbox.isChecked()) {
				this.expenseGroup.endDate = Utils
						.getInstance(ExpenseGroupDetailsActivity.this)
						.getSimpleDateTimeFormat().parse(this.endDate.getText().toString());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Runs even after a parse error, persisting whichever fields were updated.
		this.expenseGroup.save();
	}
}
