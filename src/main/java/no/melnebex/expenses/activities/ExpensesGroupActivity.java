/*
 * Shows the expenses of one expense group, lets the user add, open and delete them, and turns the
 * group into a PDF report that is attached to an email. onCreate loads the configuration and the
 * group named by the "ID" extra and wires the list; onResume reloads the expenses and the group
 * and refreshes the net total; the menu drives adding, editing, sending, resending and marking as
 * paid. Sending runs generatePDF on a background task, then launchIntentEmail opens the email
 * chooser, marks the group SENT and stores each expense's converted amount in fixedAmount, which
 * the totals use once the group is no longer OPEN. The Watermark page event draws the footer, page
 * counter and logos on each PDF page and shares the pageNumberForPDF counter with generatePDF.
 */
package no.melnebex.expenses.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.expenses.MainApplication;
import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.adapters.ExpenseAdapter;
import no.melnebex.expenses.dialogs.AddExpenseDialog;
import no.melnebex.expenses.dialogs.ExpenseActionDialog;
import no.melnebex.expenses.dialogs.LongClickHelpDialog;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.GovernmentRate;
import no.melnebex.expenses.model.Photo;
import no.melnebex.expenses.model.Status;

/**
 * Acts as the callback target for both dialogs it opens: ExpenseActionDialog reports a chosen
 * action through onDelete, and AddExpenseDialog reports the chosen expense type through
 * onAddCustom, onAddGovernment, onAddGovernmentAbroad or onCancel.
 */
public class ExpensesGroupActivity extends ActionBarActivity implements ExpenseActionDialog.OnExpenseActionChosenListener, AddExpenseDialog.OnAddExpenseListener {
    // Objects
    private ExpenseGroup expenseGroup;
    /**
     * Parsed once in onCreate from the "ID" string extra; every query in this class filters by it,
     * so it must be set before onResume or any menu action runs.
     */
    private Long expenseGroupId;
    /**
     * Filled by onResume and onDelete in ascending date order; getTotalExpenses sums this list, so
     * before the first load it is null and the total comes out as 0.0.
     */
    private List<Expense> expenses;
    private Configuration config;
    private ActionBar actionBar;
    private ExpenseAdapter adapter;
    private ListView listView;
    private TextView totalAmount;
    private Menu menu;
    private ViewStub placeholderStub;
    private Utils utils;
    /**
     * Reset to 1 by generatePDF before the document opens and advanced by Watermark.onEndPage
     * after each page, so the footer counts 1, 2, 3… for each new report.
     */
    private int pageNumberForPDF;

    // Fonts
    final Font baseFont  = FontFactory.getFont("Helvetica", 12, Font.NORMAL);
    /**
     * Every other font is derived from the Helvetica base: the bold ones copy the family and bold
     * style and change only the size, the plain ones copy family and normal style.
     */
    final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    final Font boldFont24 = new Font(baseBoldFont.getFamily(), 24, baseBoldFont.getStyle());
    final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    final Font font12     = new Font(baseFont.getFamily(), 12, baseFont.getStyle());
    final Font font10     = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    final Font font8      = new Font(baseFont.getFamily(), 8, baseFont.getStyle());

    /**
     * Runs once per activity instance; everything that depends on live data (expenses, total,
     * title refresh) is left to onResume, which the Android lifecycle always calls after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses_group);
        utils = Utils.getInstance(this);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // executeSingle returns the first Configuration row; name, company, emails, telephone and
        // currency for the report and the email all come from this object.
        config = new Select()
                .from(Configuration.class)
                .executeSingle();
        // The caller passes the group id as a String extra; Long.parseLong throws if it is missing
        // or not a number.
        expenseGroupId = Long.parseLong(getIntent().getExtras().getString("ID"));
        expenseGroup = new Select()
                .from(ExpenseGroup.class)
                .where("Id = " + expenseGroupId)
                .executeSingle();
        // Both the window title and the action bar title are set so they agree; onResume repeats
        // this because the group may have been renamed on the details screen.
        setTitle(expenseGroup.title);
        actionBar.setTitle(expenseGroup.title);
        // Must run after the group is loaded, because drawGui calls reloadTotalAmount, which
        // subtracts expenseGroup.prepayment.
        drawGui();
    }

    /**
     * Reloads from the database on each return to this screen, so expenses added, edited or
     * deleted in the detail activities show up without extra signalling.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The date-ascending order set here decides the on-screen order; the PDF table queries
        // again without an order clause.
        expenses = new Select()
                .from(Expense.class)
                .where("expense_group_id = " + expenseGroupId)
                .orderBy("date ASC")
                .execute();
        // An empty group shows the placeholder stub instead of the list; setting a ViewStub to
        // VISIBLE inflates its layout on first use.
        if( expenses.size() ==  0) {
            placeholderStub.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            placeholderStub.setVisibility(View.GONE);
            // A new adapter is built on each resume rather than refreshing the old one, so it
            // always wraps the list just loaded.
            adapter = new ExpenseAdapter(ExpensesGroupActivity.this, expenses, expenseGroupId);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            SharedPreferences prefs = ExpensesGroupActivity.this.getSharedPreferences(
                    ExpensesGroupActivity.this.getResources().getString(R.string.preferences),
                    Context.MODE_PRIVATE);
            // The long-click hint dialog keeps appearing on each resume with at least one expense
            // until the preference flag under preferences_expenses_longclick_help_hidden becomes
            // true; it cannot be cancelled, so the user has to answer it.
            if( !prefs.getBoolean(
                            ExpensesGroupActivity.this.getResources().
                                    getString(R.string.preferences_expenses_longclick_help_hidden),
                            false) ) {
                LongClickHelpDialog dialog = new LongClickHelpDialog(ExpensesGroupActivity.this, false);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        // Update
        expenseGroup = new Select()
                .from(ExpenseGroup.class)
                .where("Id = " + expenseGroupId)
                .executeSingle();
        // The group is reloaded just above because another screen may have edited it; preventNull
        // then guarantees non-null title and description, which the send checks (title.trim()) and
        // generatePDF (description.trim()) call methods on.
        preventNull(expenseGroup);
        setTitle(expenseGroup.title);
        actionBar.setTitle(expenseGroup.title);
        // Runs after the group reload so the net total uses the current prepayment and status.
        reloadTotalAmount();
    }

    /**
     * Replaces a null title or description with an empty string in memory only; nothing is saved,
     * so the database row keeps its nulls.
     */
    private void preventNull(ExpenseGroup eg) {
        if( eg.title == null )
            eg.title = "";
        if( eg.description == null )
            eg.description = "";
    }

    /**
     * Finds the views and attaches the click handlers once; the handlers read the adapter field at
     * click time, so they follow whatever adapter onResume or onDelete installed later.
     */
    private void drawGui() {
        listView = (ListView)findViewById(R.id.list);
        totalAmount = (TextView)findViewById(R.id.total_amount);

        // At this point expenses is still null, so the displayed net total is 0.00 minus the
        // prepayment, clamped to 0.00, until onResume loads the list.
        reloadTotalAmount();
        // adapter has not been assigned yet in onCreate, so the list starts without one; onResume
        // installs the real adapter.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isGovernment selects the detail screen: 0 opens ExpenseDetailsActivity, 1 opens
                // GovernmentDetailsActivity, and any other value (2 for abroad expenses, as
                // addAbroadExpense sets) opens AbroadDetailsActivity. The id goes across as a
                // String, matching how onCreate-style screens here parse "ID".
                Expense expense = ((Expense)adapter.getItem(position));
                // Switch layout
                if (expense.isGovernment == 0) {
                    Intent intent = new Intent(ExpensesGroupActivity.this, ExpenseDetailsActivity.class);
                    intent.putExtra("ID", Long.toString(adapter.getItemId(position)));
                    startActivity(intent);
                }
                else if (expense.isGovernment == 1) {
                    Intent intent = new Intent(ExpensesGroupActivity.this, GovernmentDetailsActivity.class);
                    intent.putExtra("ID", Long.toString(adapter.getItemId(position)));
                    startActivity(intent);
                }
                else {
                    // The final else catches every value other than 0 and 1, so an unexpected type
                    // still lands on the abroad screen.
                    Intent intent = new Intent(ExpensesGroupActivity.this, AbroadDetailsActivity.class);
                    intent.putExtra("ID", Long.toString(adapter.getItemId(position)));
                    startActivity(intent);
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only OPEN groups offer the action dialog; for SENT or PAID groups the long press
                // does nothing.
                if( expenseGroup.status == Status.OPEN)
                    new ExpenseActionDialog(ExpensesGroupActivity.this, ExpensesGroupActivity.this, adapter.getItemId(position)).show();
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
        // Looked up last, but still before onResume, which is the first place it is used.
        placeholderStub = (ViewStub) findViewById(R.id.placeholderStub);
    }

     /**
      * Only delegates to the base implementation; the home button in onOptionsItemSelected ends up
      * here.
      */
     @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expenses_group, menu);
        // Menu visibility follows the status at the time the menu is built: the first item only
        // shows for OPEN groups and the fourth only for SENT groups.
        if( expenseGroup.status != Status.OPEN)
            menu.getItem(0).setVisible(false);
        if( expenseGroup.status != Status.SENT)
            menu.getItem(3).setVisible(false);
        // Kept so later actions (marking as paid, sending) can toggle item visibility without
        // rebuilding the menu.
        this.menu = menu;
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if( item.getOrder() == 100) {
            // Menu entries are matched by their order value (100, 200, 300, 400) rather than by
            // id; only the home button is matched by id below.
            addExpense();
        }
        else if( item.getOrder() == 200 )  {
            // Opens the group details screen; edits made there are picked up when onResume reloads
            // the group.
            Intent intent = new Intent(this, ExpenseGroupDetailsActivity.class);
            intent.putExtra("ID", expenseGroupId);
            startActivity(intent);
        }
        else if(item.getOrder() == 300) {
            // Make sure we have enough data for sending
            if( expenseGroup.title.trim().length() == 0 ||
                    expenseGroup.startDate == null ||
                    (expenseGroup.isTravel == 1 && expenseGroup.endDate == null) ) {
                // Sending needs a non-blank title, a start date, and for travel groups (isTravel
                // == 1) an end date; generatePDF formats these dates, and launchIntentEmail puts
                // the start date in the subject.
                showMissingFieldsAlert();
                return true;
            }

            // Make sure there are expenses
            if( expenseGroup.status == Status.OPEN ) {
                // A fresh count from the database decides whether an OPEN group has anything to
                // send, instead of relying on the cached list.
                if (new Select().from(Expense.class).where("expense_group_id = ?", expenseGroupId).execute().size() > 0)
                    send();
                else
                    Crouton.showText(ExpensesGroupActivity.this, getResources().getString(R.string.no_expenses), Style.ALERT);
            }
            else {
                // Resend
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Groups that are not OPEN (already sent or paid) get a choice between viewing the
                // stored report and sending again.
                alert.setTitle(getResources().getString(R.string.resend_title));
                alert.setNegativeButton(getResources().getString(R.string.resend_showreport), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ExpenseGroup eg = new Select()
                                .from(ExpenseGroup.class)
                                .where("Id = " + String.valueOf(expenseGroupId))
                                .executeSingle();
                        // The path repeats getPDFFilename's pattern, output folder, group id, then
                        // "title name.pdf", using the current title and configured name; if either
                        // changed since the report was written, the file is not found and the
                        // not-available message shows.
                        File pdf = new File( Environment.getExternalStorageDirectory() + "/" +
                                getResources().getString(R.string.output_folder) + "/" +
                                String.valueOf(expenseGroupId)+"/"+eg.title+" "+config.name+".pdf");
                        if( pdf.exists() ) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
                            // FLAG_ACTIVITY_NO_HISTORY keeps the PDF viewer out of the back stack
                            // once the user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                        else
                            Crouton.showText(ExpensesGroupActivity.this, getResources().getString(R.string.report_not_available), Style.ALERT);
                    }
                });
                // Resending goes through send(), which skips the confirmation for non-OPEN groups
                // and regenerates the PDF from the fixed amounts.
                alert.setPositiveButton(getResources().getString(R.string.resend_resend), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        send();
                    }
                });
                alert.setCancelable(true);
                alert.show();
            }
        }
        else if(item.getOrder() == 400) {
            // Marking as paid asks for confirmation in a dialog that cannot be dismissed by
            // tapping outside; the cancel button does nothing.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.markaspaid_title));
            alert.setMessage(getResources().getString(R.string.markaspaid_message));
            alert.setNegativeButton(getResources().getString(R.string.markaspaid_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setPositiveButton(getResources().getString(R.string.markaspaid_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only the in-memory group is changed and saved here; status PAID makes
                    // getTotalExpenses keep using fixedAmount and hides the long-click actions.
                    expenseGroup.status = Status.PAID;
                    expenseGroup.save();
                    // Hides the fourth menu item right away, matching what onCreateOptionsMenu
                    // would show for a non-SENT group.
                    menu.getItem(3).setVisible(false);
                    Crouton.showText(ExpensesGroupActivity.this, getResources().getString(R.string.markedaspaid), Style.CONFIRM);
                }
            });

            alert.setCancelable(false);
            alert.show();
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every branch falls through to the base class, so its return value is what this method
        // reports.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers two ways out: OK just dismisses, the edit button opens the group details so the
     * missing fields can be filled; the dialog cannot be cancelled otherwise.
     */
    private void showMissingFieldsAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.expense_missing_fields_title));
        alert.setMessage(getResources().getString(R.string.expense_missing_fields_message_send));
        alert.setNegativeButton(getResources().getString(R.string.expense_missing_fields_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.expense_missing_fields_edit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(ExpensesGroupActivity.this, ExpenseGroupDetailsActivity.class);
                intent.putExtra("ID", expenseGroupId);
                startActivity(intent);
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Lets the user choose the expense type; the dialog calls back one of the methods below.
     */
    private void addExpense() {
        // The dialog reports back through the OnAddExpenseListener methods, so each choice ends in
        // one of the three add methods below.
        new AddExpenseDialog(this, this).show();
    }

    public void onAddCustom() {
        addCustomExpense();
    }

    public void onAddGovernment() {
        addGovernmentExpense();
    }

    public void onAddGovernmentAbroad() {
        addAbroadExpense();
    }

    /**
     * Choosing cancel in the add dialog creates nothing.
     */
    public void onCancel() {
    }

    /**
     * Each add method saves the expense first so it has a database id, then hands that id to the
     * matching detail screen; abroad expenses are marked with isGovernment 2, a quantity of 1 and
     * the abroad version constant.
     */
    private void addAbroadExpense() {
        Expense expense = new Expense();
        expense.expenseGroupId = expenseGroupId;
        expense.isGovernment = 2;
        expense.governmentQuantity = 1;
        expense.currency = "NOK";
        expense.version = MainApplication.ABROAD_VERSION;
        // save() assigns the row id that getId() reads on the next line, so the order of these two
        // calls matters.
        expense.save();
        Intent intent = new Intent(this, AbroadDetailsActivity.class);
        intent.putExtra("ID", Long.toString(expense.getId()));
        startActivity(intent);
    }

    /**
     * A custom expense gets only its group id; its isGovernment keeps the model's default, which
     * the list click and the report treat as the custom type when it is 0.
     */
    private void addCustomExpense() {
        Expense expense = new Expense();
        expense.expenseGroupId = expenseGroupId;
        expense.save();
        Intent intent = new Intent(this, ExpenseDetailsActivity.class);
        intent.putExtra("ID", Long.toString(expense.getId()));
        startActivity(intent);
    }

    /**
     * Government-rate expenses start at isGovernment 1, quantity 1 and amount 0.0, with the
     * government-rate version constant; the detail screen fills in the rest.
     */
    private void addGovernmentExpense() {
        Expense expense = new Expense();
        expense.expenseGroupId = expenseGroupId;
        expense.isGovernment = 1;
        expense.governmentQuantity = 1;
        expense.amount = 0.0;
        expense.currency = "NOK";
        expense.version = MainApplication.GOVERNMENTRATE_VERSION;
        expense.save();
        Intent intent = new Intent(this, GovernmentDetailsActivity.class);
        intent.putExtra("ID", Long.toString(expense.getId()));
        startActivity(intent);
    }

    // Delete an expense
    public void onDelete(Long expenseId) {
        // Called from ExpenseActionDialog with the id of the long-pressed row; the row is loaded
        // and then deleted through the model.
        Expense expense = new Select()
                .from(Expense.class)
                .where("ID = " + expenseId)
                .executeSingle();
        expense.delete();
        // The confirmation message reuses the expense_actions_title string.
        Crouton.showText(ExpensesGroupActivity.this, getResources().getString(R.string.expense_actions_title), Style.CONFIRM);
        // The list behind the total and the report is reloaded too, in the same date order.
        expenses = new Select()
                .from(Expense.class)
                .where("expense_group_id = " + expenseGroupId)
                .orderBy("date ASC")
                .execute();
        // A new adapter replaces the old one so the list no longer shows the deleted row, and the
        // total is recomputed from the reloaded list.
        adapter = new ExpenseAdapter(this, expenses, expenseGroupId);
        listView.setAdapter(adapter);
        reloadTotalAmount();
    }

    /**
     * Sums the cached expense list in the configured currency; for each expense the status decides
     * between a live conversion and the amount frozen at send time.
     */
    private Double getTotalExpenses() {
        Double total = 0.0;
        Double amount;
        if( expenses != null ) {
            for (Expense expense : expenses) {
                amount = 0.0;
                // While the group is OPEN the amount is converted with current rates: amount times
                // getCurrencyRate() divided by getCurrencyRateFor(currency); for example 100 with
                // rates 2.0 and 0.5 gives 100 × 2.0 / 0.5 = 400.
                if( expenseGroup.status == Status.OPEN ) {
                    amount = expense.amount
                            * Utils.getInstance(this).getCurrencyRate()
                            / Utils.getInstance(this).getCurrencyRateFor(expense.currency);
                } else {
                    // Once the group has left OPEN, the fixedAmount saved by launchIntentEmail is
                    // used, so later rate changes do not alter a sent or paid report.
                    amount = expense.fixedAmount;
                }
                total += amount;
            }
        }
        return total;
    }

    /**
     * Shows the net amount, gross total minus prepayment, never below zero, with the configured
     * currency symbol; generatePDF copies this text into the report's net total cell.
     */
    private void reloadTotalAmount() {
        Double total = getTotalExpenses() - expenseGroup.prepayment;
        // Negative results clamp to zero: a gross of 300.00 with a prepayment of 500.00 gives
        // −200.00, shown as 0.00.
        if( total < 0 )
            total = 0.0;
        // "%.2f" always prints two decimals, so 1234.5 becomes "1234.50"; String.format uses the
        // device's default locale for the decimal separator.
        totalAmount.setText(String.format("%.2f", total) + " " + Utils.getInstance(this).getCurrencySymbol());
    }

    // Procedure to send the expense report
    private void send() {
        // An OPEN group needs the user's confirmation before the first send; resending a sent or
        // paid group goes straight to confirmSend.
        if( expenseGroup.status == Status.OPEN ) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.send_alert_title))
                    .setMessage(getResources().getString(R.string.send_alert_message))
                    .setNegativeButton(getResources().getString(R.string.send_alert_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.send_alert_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ExpensesGroupActivity.this.confirmSend();
                        }
                    })
                    .show();
        } else {
            // Non-OPEN groups have already been confirmed once, so the report is regenerated
            // without asking again.
            ExpensesGroupActivity.this.confirmSend();
        }
    }

    /**
     * Generates the PDF off the main thread, then opens the email chooser only if generation
     * finished; the email step must follow generation because it attaches the written file.
     */
    private void confirmSend(){
        // First generate the PDF
        AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {
            //	Progress dialog shared by onPreExecute and onPostExecute.
            ProgressDialog progressDialog;

            /**
             * Before starting background thread
             * Show Progress Dialog
             * */
            @Override
            protected void onPreExecute() {
                // onPreExecute and onPostExecute run on the main thread, so the progress dialog is
                // created and dismissed there while doInBackground only builds the PDF.
                super.onPreExecute();
                progressDialog = new ProgressDialog(ExpensesGroupActivity.this);

                //	Pass a String as the title and another as the message.
                progressDialog.setTitle(getResources().getString(R.string.app_name));
                progressDialog.setMessage(getResources().getString(R.string.pdf_generation));

                //	The user cannot dismiss the dialog while the PDF is generated.
                progressDialog.setCancelable(false);

                progressDialog.show();
            }

            /**
             * Generate the PDF in the background
             * */
            @Override
            protected Boolean doInBackground(Void... nothing) {
                // generatePDF returns false on any caught exception, which onPostExecute turns
                // into the report-not-generated message instead of the email.
                return generatePDF();
            }

            /**
             * After the PDF is generated
             * hide the dialog and open the email chooser, or tell that the report failed
             * */
            @Override
            protected void onPostExecute(Boolean generated) {
                super.onPostExecute(generated);

                // The dialog is dismissed in both outcomes, because it was made non-cancellable
                // and would otherwise stay on screen.
                progressDialog.dismiss();
                if (generated)
                    launchIntentEmail();
                else
                    Crouton.showText(ExpensesGroupActivity.this, getResources().getString(R.string.report_not_generated), Style.ALERT);
            }
        };

        //	Run the above AsyncTask.
        myTask.execute();
    }

    // Show email intent
    private void launchIntentEmail() {
        // Builds a multi-attachment email with the configured recipient, a subject of title,
        // configured name and formatted start date, and the PDF as the one attachment.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");
        // EXTRA_EMAIL expects an array, so the single configured recipient is wrapped in a
        // one-element array.
        String to[] = {config.recipientEmail};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        // The subject formats startDate, which the send checks guarantee is set.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, expenseGroup.title+" "+config.name+" "+utils.getSimpleDateFormat().format(expenseGroup.startDate));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // the body of the email
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.email_body, expenseGroup.title ));
        // Attach PDF
        uris.add(Uri.fromFile(new File(getPDFFilename())));

        // The list always holds the single PDF URI added just above, so the stream extra is always
        // attached.
        if (uris.size() > 0)
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

        // startActivity returns as soon as the chooser opens, so the status change and fixed
        // amounts below are written whether or not the user actually sends the email.
        startActivity(Intent.createChooser(emailIntent, "Email:"));

        // Update expense group status
        ExpenseGroup expenseGroup = new Select()
                .from(ExpenseGroup.class)
                .where("ID = " + expenseGroupId)
                .executeSingle();
        // A freshly loaded group is changed here, not the expenseGroup field; the field keeps its
        // old status until onResume reloads it after the user returns.
        expenseGroup.status = Status.SENT;
        expenseGroup.save();

        // Save fixed amounts
        List<Expense> groupExpenses = new Select()
                .from(Expense.class)
                .where("expense_group_id = " + expenseGroupId)
                .execute();
        // Freezes every expense of the group: fixedCurrency becomes the configured currency and
        // fixedAmount uses the same conversion as getTotalExpenses, so totals stay unchanged once
        // the status is no longer OPEN.
        for (Expense expense : groupExpenses) {
            expense.fixedCurrency = config.currency;
            expense.fixedAmount = expense.amount
                    * Utils.getInstance(this).getCurrencyRate()
                    / Utils.getInstance(this).getCurrencyRateFor(expense.currency);
            expense.save();
        }
        // Hides the first menu item and shows the fourth, matching what onCreateOptionsMenu would
        // build for a SENT group.
        menu.getItem(0).setVisible(false);
        menu.getItem(3).setVisible(true);
    }

    /**
     * Builds "<external storage>/<output folder>/<group id>/<title> <configured name>.pdf"; mkdirs
     * creates the group folder if needed and returns false if it already exists, which is ignored.
     */
    private String getPDFFilename() {
        File dir = new File(Environment.getExternalStorageDirectory()
                + "/" + getResources().getString(R.string.output_folder) + "/" + expenseGroupId);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/" + expenseGroup.title + " "+config.name+".pdf";
    }

    /**
     * Decodes a drawable resource into a Bitmap and re-encodes it as PNG in memory so iText's
     * Image.getInstance can read the bytes; PNG is lossless, so the quality value 100 has no
     * effect.
     */
    private static ByteArrayOutputStream getImageStream(Resources resources, int resource) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource( resources, resource );
        bitmap.compress(Bitmap.CompressFormat.PNG , 100, file);
        return file;
    }

    /** Returns false when the report could not be written in full, for example a missing photo. */
    private boolean generatePDF() {
        // step 1: creation of a document-object
        Document document = new Document(PageSize.A4);
        // Stays false unless every step below completes; the document is closed after the try
        // block on both outcomes.
        boolean generated = false;
        try {
            // step 2:
            // we create a writer that listens to the document
            // and directs a PDF-stream to a file
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getPDFFilename()));
            // Registers the footer and watermark painter before the document opens, so the first
            // page gets it too.
            writer.setPageEvent(new Watermark());
            // Reset here so each generated report starts its page count at 1, since the counter
            // lives on the activity.
            pageNumberForPDF = 1;

            // step 3: we open the document
            document.open();

            // Metadata
            document.addAuthor(getResources().getString(R.string.app_name));
            document.addCreationDate();

            // Usable width keeps 36 points on each side: A4 is 595 points wide, so tables get 595
            // − 72 = 523 points.
            final float totalWidth = document.getPageSize().getWidth()-72;

            // Header
            PdfPTable headerTable = new PdfPTable(new float[]{25, 7});
            // The header columns are relative weights 25:7 of 523 points, giving about 408.6
            // points for the title and 114.4 for the logo; setLockedWidth makes the table use that
            // exact width.
            headerTable.setTotalWidth(totalWidth);
            headerTable.setLockedWidth(true);

            // We add one cell with a phrase in it
            Phrase titlePhrase = new Phrase(expenseGroup.title, boldFont24);
            PdfPCell titleCell = new PdfPCell(titlePhrase);
            titleCell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(titleCell);

            // PdfPCell with true scales the logo to fit the cell width.
            Image logoImage = Image.getInstance(getImageStream(getResources(), R.drawable.logo).toByteArray());
            PdfPCell logoCell = new PdfPCell(logoImage, true);
            logoCell.setPadding(2f);
            logoCell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(logoCell);

            document.add(headerTable);

            // Extra space
            document.add(new Phrase("\n", boldFont12));

            //  Expense group info
            PdfPTable infoTable = new PdfPTable(2);
            // Two-column table; cells fill left to right, so name and company share a row, then
            // email and telephone, then a blank spacer row.
            infoTable.setTotalWidth(totalWidth);
            infoTable.setLockedWidth(true);

            // Name
            Phrase namePhrase = new Phrase();
            Chunk nameChunkTitle = new Chunk(getResources().getString(R.string.name)+": ", boldFont10);
            Chunk nameChunkText= new Chunk(config.name, font10);
            namePhrase.add(nameChunkTitle);
            namePhrase.add(nameChunkText);
            PdfPCell nameCell = new PdfPCell(namePhrase);
            nameCell.setVerticalAlignment(Element.ALIGN_CENTER);
            nameCell.setPadding(4f);
            infoTable.addCell(nameCell);

            // Company
            Phrase companyPhrase = new Phrase();
            Chunk companyChunkTitle = new Chunk(getResources().getString(R.string.company)+": ", boldFont10);
            Chunk companyChunkText= new Chunk(config.company, font10);
            companyPhrase.add(companyChunkTitle);
            companyPhrase.add(companyChunkText);
            PdfPCell companyCell = new PdfPCell(companyPhrase);
            companyCell.setVerticalAlignment(Element.ALIGN_CENTER);
            companyCell.setPadding(4f);
            infoTable.addCell(companyCell);

            // Email
            Phrase emailPhrase = new Phrase();
            Chunk emailChunkTitle = new Chunk(getResources().getString(R.string.sender_email)+": ", boldFont10);
            Chunk emailChunkText= new Chunk(config.senderEmail, font10);
            emailPhrase.add(emailChunkTitle);
            emailPhrase.add(emailChunkText);
            PdfPCell emailCell = new PdfPCell(emailPhrase);
            emailCell.setVerticalAlignment(Element.ALIGN_CENTER);
            emailCell.setPadding(4f);
            infoTable.addCell(emailCell);

            // Telephone
            Phrase telephonePhrase = new Phrase();
            Chunk telephoneChunkTitle = new Chunk(getResources().getString(R.string.telephone)+": ", boldFont10);
            Chunk telephoneChunkText= new Chunk(config.telephone, font10);
            telephonePhrase.add(telephoneChunkTitle);
            telephonePhrase.add(telephoneChunkText);
            PdfPCell telephoneCell = new PdfPCell(telephonePhrase);
            telephoneCell.setVerticalAlignment(Element.ALIGN_CENTER);
            telephoneCell.setPadding(4f);
            infoTable.addCell(telephoneCell);

            // Empty
            Phrase emptyPhrase1 = new Phrase();
            Chunk emptyChunkTitle1 = new Chunk(" ", boldFont12);
            Chunk emptyChunkText1= new Chunk(" ", font10);
            emptyPhrase1.add(emptyChunkTitle1);
            emptyPhrase1.add(emptyChunkText1);
            // The two borderless spacer cells make an empty row between the contact details and
            // the dates.
            PdfPCell emptyCell1 = new PdfPCell(emptyPhrase1);
            emptyCell1.setBorder(Rectangle.NO_BORDER);
            emptyCell1.setVerticalAlignment(Element.ALIGN_CENTER);
            emptyCell1.setPadding(4f);
            infoTable.addCell(emptyCell1);

            // Empty
            Phrase emptyPhrase2 = new Phrase();
            Chunk emptyChunkTitle2 = new Chunk(" ", boldFont12);
            Chunk emptyChunkText2= new Chunk(" ", font10);
            emptyPhrase2.add(emptyChunkTitle2);
            emptyPhrase2.add(emptyChunkText2);
            PdfPCell emptyCell2 = new PdfPCell(emptyPhrase2);
            emptyCell2.setBorder(Rectangle.NO_BORDER);
            emptyCell2.setVerticalAlignment(Element.ALIGN_CENTER);
            emptyCell2.setPadding(4f);
            infoTable.addCell(emptyCell2);

            // Start date
            Phrase startDatePhrase = new Phrase();
            Chunk startDatePhraseTitle = new Chunk(getResources().getString(R.string.pdf_start_date)+": ", boldFont10);
            // Start date and time are always printed; a non-travel group (isTravel == 0) gets a
            // start cell spanning both columns so the row is complete without an end date.
            Chunk startDatePhraseText= new Chunk(utils.getSimpleDateTimeFormat().format(expenseGroup.startDate), font10);
            startDatePhrase.add(startDatePhraseTitle);
            startDatePhrase.add(startDatePhraseText);
            PdfPCell startDateCell = new PdfPCell(startDatePhrase);
            startDateCell.setVerticalAlignment(Element.ALIGN_CENTER);
            startDateCell.setPadding(4f);
            if( expenseGroup.isTravel == 0 )
                startDateCell.setColspan(2);
            infoTable.addCell(startDateCell);

            // End date
            if( expenseGroup.isTravel == 1 ) {
                // Travel groups put the end date beside the start date, filling the row; the send
                // checks ensure endDate is set in that case.
                Phrase endDatePhrase = new Phrase();
                Chunk endDatePhraseTitle = new Chunk(getResources().getString(R.string.pdf_end_date) + ": ", boldFont10);
                Chunk endDatePhraseText = new Chunk(utils.getSimpleDateTimeFormat().format(expenseGroup.endDate), font10);
                endDatePhrase.add(endDatePhraseTitle);
                endDatePhrase.add(endDatePhraseText);
                PdfPCell endDateCell = new PdfPCell(endDatePhrase);
                endDateCell.setVerticalAlignment(Element.ALIGN_CENTER);
                endDateCell.setPadding(4f);
                infoTable.addCell(endDateCell);
            }

            // Description
            if( expenseGroup.description.trim().length() > 0 ) {
                // The description row spans both columns and is left out when the text is blank;
                // preventNull ensures description is non-null here.
                Phrase descriptionPhrase = new Phrase();
                Chunk descriptionPhraseTitle = new Chunk(getResources().getString(R.string.pdf_description) + ": ", boldFont10);
                Chunk descriptionText = new Chunk(expenseGroup.description, font10);
                descriptionPhrase.add(descriptionPhraseTitle);
                descriptionPhrase.add(descriptionText);
                PdfPCell descriptionCell = new PdfPCell(descriptionPhrase);
                descriptionCell.setVerticalAlignment(Element.ALIGN_CENTER);
                descriptionCell.setPadding(4f);
                descriptionCell.setColspan(2);
                infoTable.addCell(descriptionCell);
            }

            document.add(infoTable);

            //  Extra space
            document.add(new Phrase("\n\n", boldFont12));

            // Expenses section
            document.add(new Phrase(getResources().getString(R.string.pdf_expenses_table), boldFont16));

            // Extra space
            document.add(new Phrase("\n", boldFont12));

            // Eight columns, filled as name (2), category (1), date (1), description (3) and
            // amount (1); every header and data row below uses this split, so each row adds up to
            // exactly 8.
            PdfPTable expensesTable = new PdfPTable(8);

            expensesTable.setTotalWidth(totalWidth);
            expensesTable.setLockedWidth(true);

            // Name header
            Phrase headerNamePhrase = new Phrase();
            Chunk headerNameChunk = new Chunk(getResources().getString(R.string.pdf_expenses_name), boldFont10);
            headerNamePhrase.add(headerNameChunk);
            PdfPCell headerNameCell = new PdfPCell(headerNamePhrase);
            // The four border flags OR'd together draw a full box around each cell.
            headerNameCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
            headerNameCell.setColspan(2);
            headerNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headerNameCell.setVerticalAlignment(Element.ALIGN_CENTER);
            expensesTable.addCell(headerNameCell);

            // Category header
            Phrase headerCategoryPhrase = new Phrase();
            Chunk headerCategoryChunk = new Chunk(getResources().getString(R.string.pdf_expenses_category), boldFont10);
            headerCategoryPhrase.add(headerCategoryChunk);
            PdfPCell headerCategoryCell = new PdfPCell(headerCategoryPhrase);
            headerCategoryCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
            headerCategoryCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headerCategoryCell.setVerticalAlignment(Element.ALIGN_CENTER);
            expensesTable.addCell(headerCategoryCell);

            // Date header
            Phrase headerDatePhrase = new Phrase();
            Chunk headerDateChunk = new Chunk(getResources().getString(R.string.pdf_expenses_date), boldFont10);
            headerDatePhrase.add(headerDateChunk);
            PdfPCell headerDateCell = new PdfPCell(headerDatePhrase);
            headerDateCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
            headerDateCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headerDateCell.setVerticalAlignment(Element.ALIGN_CENTER);
            expensesTable.addCell(headerDateCell);

            // Description header
            Phrase headerDescriptionPhrase = new Phrase();
            Chunk headerDescriptionChunk = new Chunk(getResources().getString(R.string.pdf_expenses_description), boldFont10);
            headerDescriptionPhrase.add(headerDescriptionChunk);
            PdfPCell headerDescriptionCell = new PdfPCell(headerDescriptionPhrase);
            headerDescriptionCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
            headerDescriptionCell.setColspan(3);
            headerDescriptionCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            headerDescriptionCell.setVerticalAlignment(Element.ALIGN_CENTER);
            expensesTable.addCell(headerDescriptionCell);

            // Amount header
            Phrase headerAmountPhrase = new Phrase();
            Chunk headerAmountChunk = new Chunk(getResources().getString(R.string.pdf_expenses_amount), boldFont10);
            headerAmountPhrase.add(headerAmountChunk);
            PdfPCell headerAmountCell = new PdfPCell(headerAmountPhrase);
            headerAmountCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
            headerAmountCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            headerAmountCell.setVerticalAlignment(Element.ALIGN_CENTER);
            expensesTable.addCell(headerAmountCell);

            // Expenses
            List<Expense> items = new Select()
                    .from(Expense.class)
                    .where("expense_group_id = ?", expenseGroupId)
                    .execute();
            // Expenses are read again here without an order clause, so the report rows follow the
            // database's default order rather than the date order of the on-screen list.
            for (Expense expense : items) {
                // Name cell
                Phrase namPhrase = new Phrase();
                // The name column depends on the type: custom expenses show their title,
                // government-rate ones show "quantity x rate text", and abroad ones show prefix,
                // state and days.
                if (expense.isGovernment == 0) {
                    Chunk namChunk = new Chunk(expense.title, font8);
                    namPhrase.add(namChunk);
                } else if (expense.isGovernment == 1) {
                    // Find government type
                    GovernmentRate gr = new Select()
                            .from(GovernmentRate.class)
                            .where("Id = " + expense.governmentType)
                            .executeSingle();
                    // Title
                    String title = "";
                    // A government rate that cannot be found leaves the name cell empty instead of
                    // failing; for example quantity 3 with a found rate prints "3 x " followed by
                    // the rate's text.
                    if( gr != null )
                        title = expense.governmentQuantity + " x " + utils.getStringForGovernmentRate(gr);
                    Chunk grChunk= new Chunk(title, font8);
                    namPhrase.add(grChunk);
                } else if (expense.isGovernment == 2) {
                    // The abroad rate is looked up by governmentType; a missing row again yields
                    // an empty title.
                    Abroad abroadRate = new Select()
                            .from(Abroad.class)
                            .where("Id = ?", expense.governmentType)
                            .executeSingle();
                    String title = "";
                    // For example state "X" with quantity 4 renders as the abroad prefix, then "X
                    // (4 " plus the abroad-days string and ")".
                    if( abroadRate != null )
                        title = getResources().getString(R.string.abroad_prefix) + " " + abroadRate.state
                            + " (" + expense.governmentQuantity + " " + getResources().getString(R.string.abroad_days) +")";
                    Chunk grChunk= new Chunk(title, font8);
                    namPhrase.add(grChunk);
                }
                PdfPCell expenseNameCell = new PdfPCell(namPhrase);
                expenseNameCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
                expenseNameCell.setColspan(2);
                expenseNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                expenseNameCell.setVerticalAlignment(Element.ALIGN_CENTER);
                expensesTable.addCell(expenseNameCell);

                // Category
                Category category = new Select()
                        .from(Category.class)
                        .where("ID = " + expense.category)
                        .executeSingle();
                // The category row is fetched for every expense but only custom expenses print it;
                // type 1 and other types print a fixed rate label instead.
                Phrase catPhrase = new Phrase();
                if (expense.isGovernment == 0) {
                    Chunk catChunk = new Chunk(utils.getStringForCategory(category), font8);
                    catPhrase.add(catChunk);
                } else if (expense.isGovernment == 1) {
                    Chunk catChunk = new Chunk(getResources().getString(R.string.government_rate), font8);
                    catPhrase.add(catChunk);
                } else {
                    Chunk grChunk= new Chunk(getResources().getString(R.string.government_rate_abroad), font8);
                    catPhrase.add(grChunk);
                }
                PdfPCell categoryCell = new PdfPCell(catPhrase);
                categoryCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
                categoryCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                categoryCell.setVerticalAlignment(Element.ALIGN_CENTER);
                expensesTable.addCell(categoryCell);

                // Date cell
                Phrase datPhrase = new Phrase();
                // Only custom expenses print a date; for multi-day ones with an end date it
                // becomes "start - end". Other types still add an empty cell so the row keeps its
                // eight columns.
                if (expense.isGovernment == 0) {
                    String date = utils.getSimpleDateFormat().format(expense.date);
                    if( expense.multipleDays == 1 && expense.endDate != null )
                        date += " - "+utils.getSimpleDateFormat().format(expense.endDate);
                    Chunk datChunk = new Chunk(date, font8);
                    datPhrase.add(datChunk);
                }
                PdfPCell dateCell = new PdfPCell(datPhrase);
                dateCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
                dateCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                dateCell.setVerticalAlignment(Element.ALIGN_CENTER);
                expensesTable.addCell(dateCell);

                // Description cell
                Phrase descPhrase = new Phrase();
                // The description text comes from the expense model itself, which receives this
                // activity as its context.
                Chunk descChunk = new Chunk(expense.getDescriptionForPDF(this), font8);
                descPhrase.add(descChunk);
                PdfPCell descriptionCell = new PdfPCell(descPhrase);
                descriptionCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
                descriptionCell.setColspan(3);
                descriptionCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                descriptionCell.setVerticalAlignment(Element.ALIGN_CENTER);
                expensesTable.addCell(descriptionCell);

                // Amount cell
                Phrase amountPhrase = new Phrase();
                // The amount column shows each expense in its own currency with that currency's
                // symbol, unconverted; only the totals below are in the configured currency.
                Chunk amountChunk = new Chunk(String.format("%.2f", expense.amount) + " " + utils.getCurrencySymbolFor(expense.currency), font8);
                amountPhrase.add(amountChunk);
                PdfPCell amountCell = new PdfPCell(amountPhrase);
                amountCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP);
                amountCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                amountCell.setVerticalAlignment(Element.ALIGN_CENTER);
                expensesTable.addCell(amountCell);
            }

            document.add(expensesTable);

            // Extra space
            document.add(new Phrase("\n\n", boldFont12));

            // Extra totals table
            PdfPTable extraTotalsTable = new PdfPTable(6);
            // Six-column table where each line is a right-aligned label spanning 5 columns and a
            // value in the sixth, giving gross total, prepayment and net total.
            extraTotalsTable.setTotalWidth(totalWidth);
            extraTotalsTable.setLockedWidth(true);

            // Total gross title
            Phrase extraTotalTitlePhrase = new Phrase();
            Chunk extraTotalTitleChunk = new Chunk(getResources().getString(R.string.pdf_expenses_total_lor)+" ", boldFont10);
            extraTotalTitlePhrase.add(extraTotalTitleChunk);
            PdfPCell extraTitleCell = new PdfPCell(extraTotalTitlePhrase);
            extraTitleCell.setBorder(PdfPCell.NO_BORDER);
            extraTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            extraTitleCell.setColspan(5);
            extraTotalsTable.addCell(extraTitleCell);

            // Total gross amount
            Phrase extraTotalTotalPhrase = new Phrase();
            // The gross total uses getTotalExpenses, so an OPEN group is converted at current
            // rates and a resent group uses the frozen fixedAmount values.
            Chunk extraTotalTotalChunk = new Chunk(String.format("%.2f", getTotalExpenses()) + " " + Utils.getInstance(this).getCurrencySymbol(), font12);
            extraTotalTotalPhrase.add(extraTotalTotalChunk);
            PdfPCell extraTotalCell = new PdfPCell(extraTotalTotalPhrase);
            extraTotalCell.setBorder(PdfPCell.BOTTOM);
            extraTotalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            extraTotalsTable.addCell(extraTotalCell);

            // Prepayment title
            Phrase extraPrepaymentTitlePhrase = new Phrase();
            Chunk extraPrepaymentTitleChunk = new Chunk(getResources().getString(R.string.pdf_expenses_prepayment)+" ", boldFont10);
            extraPrepaymentTitlePhrase.add(extraPrepaymentTitleChunk);
            PdfPCell extraPrepaymentTitleCell = new PdfPCell(extraPrepaymentTitlePhrase);
            extraPrepaymentTitleCell.setBorder(PdfPCell.NO_BORDER);
            extraPrepaymentTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            extraPrepaymentTitleCell.setColspan(5);
            extraTotalsTable.addCell(extraPrepaymentTitleCell);

            // Prepayment amount
            Phrase extraPrepaymentPhrase = new Phrase();
            // The prepayment is printed as stored, with the configured currency symbol.
            Chunk extraPrepaymentChunk = new Chunk(String.format("%.2f", expenseGroup.prepayment) + " " + Utils.getInstance(this).getCurrencySymbol(), font12);
            extraPrepaymentPhrase.add(extraPrepaymentChunk);
            PdfPCell extraPrepaymentCell = new PdfPCell(extraPrepaymentPhrase);
            extraPrepaymentCell.setBorder(PdfPCell.BOTTOM);
            extraPrepaymentCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            extraTotalsTable.addCell(extraPrepaymentCell);

            // Total net title
            Phrase extraTotalNetTitlePhrase = new Phrase();
            Chunk extraTotalNetTitleChunk = new Chunk(getResources().getString(R.string.pdf_expenses_total_net)+" ", boldFont10);
            extraTotalNetTitlePhrase.add(extraTotalNetTitleChunk);
            PdfPCell extraTotalNetTitleCell = new PdfPCell(extraTotalNetTitlePhrase);
            extraTotalNetTitleCell.setBorder(PdfPCell.NO_BORDER);
            extraTotalNetTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            extraTotalNetTitleCell.setColspan(5);
            extraTotalsTable.addCell(extraTotalNetTitleCell);

            // Total net amount
            Phrase extraTotalNetPhrase = new Phrase();
            // The net figure is the text reloadTotalAmount last put in the total view, so it
            // reflects the clamp to zero and the currency symbol shown on screen.
            Chunk extraTotalNetChunk = new Chunk(totalAmount.getText().toString(), font12);
            extraTotalNetPhrase.add(extraTotalNetChunk);
            PdfPCell extraTotalNetCell = new PdfPCell(extraTotalNetPhrase);
            extraTotalNetCell.setBorder(PdfPCell.BOTTOM);
            extraTotalNetCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            extraTotalsTable.addCell(extraTotalNetCell);

            document.add(extraTotalsTable);

            // Extra space
            document.add(new Phrase("\n\n\n\n\n", font12));

            // Signature
            PdfPTable signatureTable = new PdfPTable(new float[]{1.0f, 3.0f, .5f, 1.0f, 3.0f});
            // Five columns with relative widths 1, 3, 0.5, 1, 3 hold label, line, gap, label,
            // line; the default bottom border only affects cells added from a bare Phrase, such as
            // the empty signature line.
            signatureTable.getDefaultCell().setBorder(PdfPCell.BOTTOM);
            signatureTable.setTotalWidth(totalWidth);
            signatureTable.setLockedWidth(true);
            signatureTable.setHorizontalAlignment(Element.ALIGN_LEFT);

            // Signature date title
            PdfPCell signDateTitleCell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf_signature_date), boldFont10));
            signDateTitleCell.setBorder(PdfPCell.NO_BORDER);
            signDateTitleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signDateTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            signatureTable.addCell(signDateTitleCell);

            // Signature date
            PdfPCell signDateCell = new PdfPCell(new Phrase(utils.getSimpleDateFormat().format(new Date()), font10));
            signDateCell.setBorder(PdfPCell.BOTTOM);
            signDateCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            signDateCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signatureTable.addCell(signDateCell);

            // Cell
            PdfPCell emptySignatureCell = new PdfPCell(new Phrase(" ", font12));
            emptySignatureCell.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell);

            // Signature title
            PdfPCell signatureTitleCell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf_signature), boldFont10));
            signatureTitleCell.setBorder(PdfPCell.NO_BORDER);
            signatureTitleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signatureTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            signatureTable.addCell(signatureTitleCell);

            // Signature image or space
            String signatureFilename = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.output_folder)+ "/" + getResources().getString(R.string.signature_file);
            File signatureFile = new File(signatureFilename);
            // If a signature image has been saved in the output folder it is scaled into the
            // signature cell; otherwise an empty cell with a bottom border stands in as a line to
            // sign on.
            if( signatureFile.exists()) {
                // Image
                Image signImage = Image.getInstance(signatureFilename);
                PdfPCell signImageCell = new PdfPCell(signImage, true);
                signImageCell.setBorder(PdfPCell.BOTTOM);
                signImageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                signImageCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Negative bottom padding lets the image extend below the cell box so the
                // signature sits on the line.
                signImageCell.setPaddingBottom(-7f);
                signatureTable.addCell(signImageCell);
            } else {
                // Empty row
                Phrase emptyPhrase3 = new Phrase("\n", font10);
                // addCell with a Phrase uses the table's default cell, whose bottom border was set
                // above, so this empty cell still shows a signature line.
                signatureTable.addCell(emptyPhrase3);
            }

            // Space
            PdfPCell emptySignatureCell1 = new PdfPCell(new Phrase("\n", font12));
            emptySignatureCell1.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell1);

            // Space
            PdfPCell emptySignatureCell2 = new PdfPCell(new Phrase("\n", font12));
            emptySignatureCell2.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell2);

            // Space
            PdfPCell emptySignatureCell3 = new PdfPCell(new Phrase("\n", font12));
            emptySignatureCell3.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell3);

            // Space
            PdfPCell emptySignatureCell4 = new PdfPCell(new Phrase("\n", font12));
            emptySignatureCell4.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell4);

            // Space
            PdfPCell emptySignatureCell5 = new PdfPCell(new Phrase("\n", font12));
            emptySignatureCell5.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptySignatureCell5);

            // Verification date title
            PdfPCell verificationDateTitleCell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf_verify_date), boldFont10));
            verificationDateTitleCell.setBorder(PdfPCell.NO_BORDER);
            verificationDateTitleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            verificationDateTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            signatureTable.addCell(verificationDateTitleCell);

            // Verification date
            PdfPCell verificationDateCell = new PdfPCell(new Phrase("", font10));
            // The verification date and signature cells stay blank with bottom borders, leaving
            // lines to be filled in by hand on the printed report.
            verificationDateCell.setBorder(PdfPCell.BOTTOM);
            verificationDateCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            verificationDateCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signatureTable.addCell(verificationDateCell);

            // Cell
            PdfPCell emptyVerificationCell = new PdfPCell(new Phrase(" ", font12));
            emptyVerificationCell.setBorder(PdfPCell.NO_BORDER);
            signatureTable.addCell(emptyVerificationCell);

            // Verification title
            PdfPCell verificationTitleCell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf_verify), boldFont10));
            verificationTitleCell.setBorder(PdfPCell.NO_BORDER);
            verificationTitleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            verificationTitleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            signatureTable.addCell(verificationTitleCell);

            // Verification space
            PdfPCell emptyVerificationSignCell = new PdfPCell(new Phrase("", font10));
            emptyVerificationSignCell.setBorder(PdfPCell.BOTTOM);
            emptyVerificationSignCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            emptyVerificationSignCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            signatureTable.addCell(emptyVerificationSignCell);

            document.add(signatureTable);

            // Total photos
            int totalPhotos = 0;
            // Photos are counted first so the page break happens only when there is at least one
            // photo and the loop below can tell which photo is the last.
            for (Expense expense : items) {
                totalPhotos += new Select()
                        .from(Photo.class)
                        .where("expense_id = ?", expense.getId())
                        .execute()
                        .size();
            }

            // Add photos
            if( totalPhotos > 0 ) {
                // Photos start on a new page after the signature block.
                document.newPage();
                // Three columns of weights 0.3, 1.3, 0.3 centre each photo in the wide middle
                // column with empty margins on both sides.
                PdfPTable photosTable = new PdfPTable(new float[]{.3f, 1.3f, .3f});
                int photoCounter = 0;
                for (Expense expense : items) {
                    List<Photo> pics = new Select()
                        .from(Photo.class)
                        .where("expense_id = ?", expense.getId())
                        .execute();
                    for (Photo pic : pics) {
                        // Each photo adds a row of margin, image, margin and a row of margin,
                        // expense title, margin; every photo but the last also adds an empty
                        // spacer row. Two photos give 3 + 3 + 3 + 3 + 3 = 15 cells.
                        photoCounter = photoCounter + 1;
                        // Empty space
                        PdfPCell emptyCell = new PdfPCell(new Phrase("", font10));
                        emptyCell.setBorder(PdfPCell.NO_BORDER);
                        photosTable.addCell(emptyCell);

                        // Image
                        String path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.output_folder)
                                + "/" + expense.expenseGroupId + "/" + expense.getId() + "/" + pic.filename;

                        String editedPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.output_folder)
                                + "/" + expense.expenseGroupId + "/" + expense.getId() + "/" + pic.filenameEdited;

                        File editedPic = new File(editedPath);

                        Image img = null;
                        // An edited version of the photo is preferred when its file exists;
                        // otherwise the original file is used, and a missing original makes
                        // Image.getInstance throw, ending generation with false.
                        if( editedPic.exists() )
                            img = Image.getInstance(editedPath);
                        else
                            img = Image.getInstance(path);

                        PdfPCell imageCell = new PdfPCell(img, true);
                        imageCell.setBorder(PdfPCell.NO_BORDER);
                        imageCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        photosTable.addCell(imageCell);

                        // Empty space
                        PdfPCell emptyCellm = new PdfPCell(new Phrase("", font10));
                        emptyCellm.setBorder(PdfPCell.NO_BORDER);
                        photosTable.addCell(emptyCellm);
                        PdfPCell emptyPhotoCell1 = new PdfPCell(new Phrase("", font10));
                        emptyPhotoCell1.setBorder(PdfPCell.NO_BORDER);
                        photosTable.addCell(emptyPhotoCell1);

                        // Expense name
                        PdfPCell expenseNameCell = new PdfPCell(new Phrase(expense.title, font10));
                        expenseNameCell.setBorder(PdfPCell.NO_BORDER);
                        expenseNameCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        photosTable.addCell(expenseNameCell);

                        // Empty space
                        PdfPCell emptyPhotoCell2 = new PdfPCell(new Phrase("", font10));
                        emptyPhotoCell2.setBorder(PdfPCell.NO_BORDER);
                        photosTable.addCell(emptyPhotoCell2);

                        // Empty row between photos
                        if (photoCounter < totalPhotos) {
                            // The spacer row fills all three columns so the table keeps complete
                            // rows; it is skipped after the last photo because photoCounter then
                            // equals totalPhotos.
                            PdfPCell emptyCellm2 = new PdfPCell(new Phrase("", font12));
                            emptyCellm2.setBorder(PdfPCell.NO_BORDER);
                            photosTable.addCell(emptyCellm2);
                            PdfPCell emptyCellm3 = new PdfPCell(new Phrase("", font12));
                            emptyCellm3.setBorder(PdfPCell.NO_BORDER);
                            photosTable.addCell(emptyCellm3);
                            PdfPCell emptyCellm4 = new PdfPCell(new Phrase("", font12));
                            emptyCellm4.setBorder(PdfPCell.NO_BORDER);
                            photosTable.addCell(emptyCellm4);
                        }
                    }
                }

                // Photos on a new page
                document.add(photosTable);
            }
            // Reached only when no exception was thrown, so true means the whole document, photos
            // included, was built.
            generated = true;

        } catch (DocumentException de) {
            // The exceptions are only printed; the caller learns of the failure through the false
            // return value.
            de.printStackTrace();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Close and save PDF
        document.close();
        // Returned after close so the caller attaches the file only once it has been finished and
        // written.
        return generated;
    }

    /**
     * An inner class, so it reads the activity's fonts, resources and pageNumberForPDF directly;
     * iText calls onEndPage once per finished page.
     */
    class Watermark extends PdfPageEventHelper {
        /**
         * Everything is drawn on the under-content layer, so the footer and logos sit beneath the
         * page's tables and text.
         */
        public void onEndPage(PdfWriter writer, Document document) {
            // Coordinates are PDF points from the bottom-left corner: the underscores draw a rule
            // at y = 32, the credits text starts at x = 34, y = 18, and the page label is
            // right-aligned at x = 558, y = 18.
            try {
                // Top line
                ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_LEFT, new Phrase("________________________________________________________________________________", boldFont12), 30, 32, 0);

                // Footer text
                ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_LEFT, new Phrase(getResources().getString(R.string.pdf_footer_credits), boldFont10), 34, 18, 0);

                // Page counter
                ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_RIGHT, new Phrase(getResources().getString(R.string.pdf_footer_page) + " " + pageNumberForPDF, boldFont10), 558, 18, 0);
                // The counter advances after drawing, so the first page shows 1 and the next page
                // shows 2.
                pageNumberForPDF = pageNumberForPDF + 1;

                // Add logo in the middle of the page
                Image watermark = Image.getInstance(getImageStream(getResources(), R.drawable.logo_watermark).toByteArray());
                // The logo is centred horizontally: (page width − image width) is truncated to an
                // int and halved, so a 595-point page and a 200-point image give (595 − 200) / 2 =
                // 197.
                float page_width = document.getPageSize().getWidth();
                float image_width = watermark.getWidth();
                int center = (int) (page_width - image_width) / 2;
                // The first copy is placed 500 points above the bottom edge.
                watermark.setAbsolutePosition(center, 500);
                watermark.setAlignment(Image.MIDDLE);
                writer.getDirectContentUnder().addImage(watermark);

                // A second copy is decoded from the same resource and drawn at the same x, 200
                // points above the bottom edge.
                Image watermark2 = Image.getInstance(getImageStream(getResources(), R.drawable.logo_watermark).toByteArray());
                watermark2.setAbsolutePosition(center, 200);
                writer.getDirectContentUnder().addImage(watermark2);

            } catch (Exception e) {
                // Any failure while painting a page is printed and swallowed, so the document
                // keeps being written without that page's footer or logos.
                e.printStackTrace();
            }
        }
    }
}
