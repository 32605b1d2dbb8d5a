/*
 * Main screen listing expense groups by status, rebuilt on each resume from three queries: open,
 * sent and paid, each sorted by start date. onCreate opens the privacy screen until it is
 * accepted, and starts a currency refresh when the last one is over a day old. Tapping a group, or
 * adding one from the menu, requires a configuration that no longer needs setup; otherwise a
 * dialog points to SettingsActivity. A long press opens ExpenseGroupActionDialog, whose callbacks
 * here delete the group, open its PDF report or mark it paid, then rebuild the list.
 */
package no.melnebex.expenses.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.query.Select;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.List;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.adapters.ExpenseGroupAdapter;
import no.melnebex.expenses.dialogs.ExpenseGroupActionDialog;
import no.melnebex.expenses.dialogs.LongClickHelpDialog;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Status;
import no.melnebex.expenses.privacy.PrivacyActivity;
import no.melnebex.expenses.tasks.CurrencyFetcher;

public class ExpensesActivity extends ActionBarActivity implements
		ExpenseGroupActionDialog.OnExpenseGroupActionChosenListener,
		CurrencyFetcher.CurrencyFetcherListener {
	private ListView listView;
	private ExpenseGroupAdapter adapter;
	/**
	 * Matched against the menu item's order value to recognise the add item, and also passed as
	 * the request code when that item starts a group.
	 */
	private final int ADD_EXPENSE_GROUP_CODE = 100;
	private ViewStub placeholderStub;
	private SharedPreferences prefs;

	/**
	 * Runs after onCreate and on every return to this screen, so changes made elsewhere appear in
	 * the rebuilt list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		createAdapter();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expenses);

		// The same preference file holds the privacy flag, the last currency update time and the
		// long-click help flag.
		prefs = getSharedPreferences(
				getResources().getString(R.string.preferences), Context.MODE_PRIVATE);

		drawGui();

		// The privacy policy comes first until it has been accepted
		if (!prefs.getBoolean(getResources().getString(R.string.preferences_privacy), false)) {
			startActivity(new Intent(this, PrivacyActivity.class));
		}

		// refresh currencies at most once a day
		if (prefs.getLong(
				getResources().getString(R.string.preferences_lastupdate), 0) < System
				.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
			new CurrencyFetcher(this, this).fetch();
		}
	}

	private void drawGui() {
		this.listView = (ListView) findViewById(R.id.list);
		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> adapterView,
							final View view, final int i, final long l) {
						// Reads the single configuration row; only when needSetup is false does a
						// tap open the group, whose id is passed as a String extra.
						final Configuration configuration = new Select()
								.from(Configuration.class).executeSingle();
						if (!configuration.needSetup()) {
							final Intent intent = new Intent(
									ExpensesActivity.this,
									ExpensesGroupActivity.class);
							intent.putExtra("ID",
									Long.toString(adapter.getItemId(i)));
							startActivity(intent);
						} else {
							showSetupDialog();
						}
					}
				});

		this.listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int i, long l) {
						// This activity is both the context and the listener for the chosen
						// action. Returning true consumes the press, so the tap listener does not
						// also fire.
						new ExpenseGroupActionDialog(ExpensesActivity.this,
								ExpensesActivity.this, adapter.getItemId(i))
								.show();
						return true;
					}
				});

		this.placeholderStub = (ViewStub) findViewById(R.id.placeholderStub);
	}

	private void showSetupDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.no_config_title));
		builder.setMessage(getResources()
				.getString(R.string.no_config_message));
		builder.setNegativeButton(
				getResources().getString(R.string.no_config_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
		builder.setPositiveButton(
				getResources().getString(R.string.no_config_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final Intent intent = new Intent(ExpensesActivity.this,
                                SettingsActivity.class);
                        startActivity(intent);
                    }
                });
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.expenses, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// A blank group is saved first so that it has a database id to hand to the group screen.
		// The list refresh comes from onResume when the user returns.
		if (item.getOrder() == ADD_EXPENSE_GROUP_CODE) {
			final Configuration configuration = new Select()
					.from(Configuration.class).executeSingle();
			if (!configuration.needSetup()) {
				final ExpenseGroup expenseGroup = new ExpenseGroup();
				expenseGroup.save();
				final Intent intent = new Intent(this,
						ExpensesGroupActivity.class);
				intent.putExtra("ID",
						Long.toString(expenseGroup.getId()));
				startActivityForResult(intent, ADD_EXPENSE_GROUP_CODE);
			} else {
				showSetupDialog();
			}
		} else if (item.getOrder() == 200) {
			final Intent intent = new Intent(ExpensesActivity.this,
					SettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads every group regardless of status and reports whether any exist.
	 */
	private boolean listViewVisible() {
		final List<ExpenseGroup> items = new Select()
				.from(ExpenseGroup.class).execute();
		return items.size() > 0;
	}

	/**
	 * Only OPEN, SENT and PAID groups are fetched, so a group with any other status is not listed.
	 * A total of zero shows the placeholder instead of the list.
	 */
	private void createAdapter() {
		final List<ExpenseGroup> notSentItems = new Select()
				.from(ExpenseGroup.class)
				.where("status = ?", Status.OPEN)
				.orderBy("start_date ASC").execute();
		final List<ExpenseGroup> sentItems = new Select()
				.from(ExpenseGroup.class)
				.where("status = ?", Status.SENT)
				.orderBy("start_date ASC").execute();
		final List<ExpenseGroup> paidOutItems = new Select()
                .from(ExpenseGroup.class)
                .where("status = ?", Status.PAID)
                .orderBy("start_date ASC").execute();

		final int count = notSentItems.size() + sentItems.size() + paidOutItems.size();
		if (count > 0) {
			this.adapter = new ExpenseGroupAdapter(this, notSentItems, sentItems, paidOutItems);
			this.listView.setAdapter(this.adapter);
			this.listView.setVisibility(View.VISIBLE);
			this.placeholderStub.setVisibility(View.GONE);

			SharedPreferences prefs = getSharedPreferences(
					getResources().getString(R.string.preferences),
					Context.MODE_PRIVATE);
			// Checked on every rebuild that has items, so the help dialog keeps appearing after
			// each resume, delete or mark-as-paid until the hidden flag is true.
			if (!prefs
					.getBoolean(
							getResources()
									.getString(
											R.string.preferences_expenses_group_longclick_help_hidden),
							false)) {
				LongClickHelpDialog dialog = new LongClickHelpDialog(this, true);
				dialog.setCancelable(false);
				dialog.show();
			}
		} else {
			this.placeholderStub.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDelete(Long expenseGroupId) {
		Utils.getInstance(this).deleteExpenseGroup(expenseGroupId);
        Crouton.showText(this,
                getResources().getString(R.string.delete_ok), Style.CONFIRM);
		createAdapter();
	}

	@Override
	public void onShowReceipt(Long expenseGroupId) {
        final Configuration configuration = new Select()
                .from(Configuration.class).executeSingle();
        final ExpenseGroup expenseGroup = new Select()
                .from(ExpenseGroup.class).where("Id = " + expenseGroupId)
                .executeSingle();
        final File destFile = new File(
                Environment.getExternalStorageDirectory() + "/"
                        + getResources().getString(R.string.output_folder) + "/"
                        + expenseGroupId + "/"
                        + expenseGroup.title + " "
                        + configuration.name + ".pdf");
        if (destFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(destFile);
            intent.setDataAndType(uri, "application/pdf");
            // FLAG_ACTIVITY_NO_HISTORY keeps the PDF viewer out of the back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            Crouton.showText(this,
                    getResources().getString(
                            R.string.report_not_available), Style.ALERT);
        }
	}

    @Override
    public void onMarkAsPaid(Long expenseGroupId) {
        final ExpenseGroup expenseGroup = new Select()
                .from(ExpenseGroup.class).where("ID = ?", expenseGroupId)
                .executeSingle();
        expenseGroup.status = Status.PAID;
        expenseGroup.save();
        createAdapter();
    }

	/**
	 * Both currency callbacks are empty, so a finished or failed fetch changes nothing on this
	 * screen.
	 */
	@Override
	public void OnCurrencyFetched() {
	}

	@Override
	public void OnCurrencyFetchError() {
	}
}
