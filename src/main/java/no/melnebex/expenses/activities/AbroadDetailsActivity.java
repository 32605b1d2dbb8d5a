/*
 * Provides the edit screen for an expense claimed at a government abroad rate. onCreate loads the
 * Expense named by the "ID" extra and its ExpenseGroup, builds the widgets in drawGui, creates the
 * expense's output folder and may show a help dialog. drawGui connects a destination chooser and
 * text watchers on the day and meal counts, then fills the fields from the stored expense. Each
 * watcher recomputes the shown amounts through reloadTotal. finish is intercepted: without a
 * destination or with no days, it asks whether to keep editing or delete the expense. Otherwise
 * save copies the fields back into the expense before the screen closes.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.activeandroid.query.Select;

import java.io.File;

import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;
import no.melnebex.expenses.adapters.DestinationAdapter;
import no.melnebex.expenses.dialogs.AbroadChoiceDialog;
import no.melnebex.expenses.dialogs.ExpenseHelpDialog;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.Status;

public class AbroadDetailsActivity extends ActionBarActivity{

	private Expense expense;
	private Long expenseId;
	private ExpenseGroup expenseGroup;
	private Abroad abroad;
	private ActionBar actionBar;
	private Button info;
	private EditText description;
	private EditText foodDrinksRate;
	private EditText breakfast;
	private EditText lunch;
	private EditText dinner;
	private EditText breakfastTotal;
	private EditText lunchTotal;
	private EditText dinnerTotal;
	private EditText destination;
	private EditText days;
	private EditText total;
	/**
	 * Original key listeners of the meal fields, captured in drawGui before the fields may be
	 * locked. The chooser callback reattaches them to make the fields editable again.
	 */
	private KeyListener breakfastKeyListener;
	private KeyListener lunchKeyListener;
	private KeyListener dinnerKeyListener;
	private DestinationAdapter adapter;
	
	/**
	 * Builds the path output folder / group id / expense id under external storage.
	 * deleteExpenseGroup removes the same tree one level up, per group.
	 */
	private String getFolderPath(){
		return Environment.getExternalStorageDirectory() 
	    		+ "/" + getResources().getString(R.string.output_folder) + "/" + expense.expenseGroupId + "/" 
	    		+ expense.getId() + "/";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_government_abroad_details);
		// Get the expense id
		Bundle extras = getIntent().getExtras();
	    // The id arrives as a String extra. A missing extra or a non-numeric value throws here.
	    expenseId = Long.parseLong(extras.getString("ID"));
	    
	    // Get expense
	    expense = new Select().from(Expense.class).where("ID = " + expenseId).executeSingle();
	    // Runs after the expense is loaded because the group id is read from it.
	    expenseGroup = new Select().from(ExpenseGroup.class).where("ID = ?", expense.expenseGroupId).executeSingle();
	    
		// Set the title
	    actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(getResources().getString(R.string.government_rate_abroad));
		setTitle(getResources().getString(R.string.government_rate_abroad));
		
		drawGui();
		
		// Runs after the expense is loaded, since the path uses its ids. The result is ignored,
		// and an existing folder is left as is.
		new File(getFolderPath()).mkdirs();	  
		
		// Show helps and tips until the user hides them
		SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
		boolean hidden = preferences.getBoolean(getResources().getString(R.string.preferences_expenses_help_hidden), false);
		
		if(hidden==false){
			ExpenseHelpDialog dialog = new ExpenseHelpDialog(this);
			// setCancelable(false) means the back key or an outside tap cannot dismiss it; the
			// dialog must be closed through its own controls.
			dialog.setCancelable(false);
			dialog.show();
		}
    }

	private void drawGui(){
		destination = (EditText) findViewById(R.id.destination);
		days = (EditText) findViewById(R.id.days);
		foodDrinksRate = (EditText) findViewById(R.id.food_drink);
		breakfast = (EditText) findViewById(R.id.breakfast);	
		lunch = (EditText) findViewById(R.id.lunch);	
		dinner = (EditText) findViewById(R.id.dinner);	
		breakfastTotal = (EditText) findViewById(R.id.breakfastTotal);	
		lunchTotal = (EditText) findViewById(R.id.lunchTotal);	
		dinnerTotal = (EditText) findViewById(R.id.dinnerTotal);	
		total = (EditText) findViewById(R.id.total);	
		description = (EditText) findViewById(R.id.description);
		info = (Button) findViewById(R.id.government_website);
		// A null key listener stops typing. The destination is set only through the chooser, and
		// the rate and totals are written only by code.
		destination.setKeyListener(null);
		destination.requestFocus();
		foodDrinksRate.setKeyListener(null);
		total.setKeyListener(null);
		breakfastTotal.setKeyListener(null);
		lunchTotal.setKeyListener(null);
		dinnerTotal.setKeyListener(null);
		
		destination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the expense's version to the chooser, the same version used below to load
				// a stored destination.
				AbroadChoiceDialog dialog = new AbroadChoiceDialog(v.getContext(), expense.version, new DestinationAdapter.OnDestinationChosenListener() {
					
					@Override
					public void onDestinationChosen(Abroad destination) {
						abroad = destination;
						AbroadDetailsActivity.this.destination.setText(abroad.state);
						// String.format uses the default locale, so the rate may be shown with a
						// decimal comma. That is why every parse in this class replaces "," with
						// ".".
						foodDrinksRate.setText(String.format("%.2f", abroad.foodTotal));
						reloadTotal(true);
						// Unlocks the meal counts only after a destination exists. Until then they
						// stay without key listeners, as set at the end of drawGui.
						breakfast.setKeyListener(breakfastKeyListener);
						lunch.setKeyListener(lunchKeyListener);
						dinner.setKeyListener(dinnerKeyListener);
					}
				});
				dialog.setTitle(getResources().getString(R.string.abroad_destination));
				dialog.show();
			}
		});
		
		days.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				reloadTotal(true);
			}
			
		});
		
		breakfast.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Failed parses leave zeros. An empty meal count gives 0 and is never clamped; an
				// empty day count gives 0, so any positive meal count is cut to 0. Example: days
				// "3" and breakfast "5" set breakfast to "3". That fires this watcher again, and
				// since 3 ≤ 3 it now recomputes the totals.
				int count = 0;
				int daysValue = 0;
				try{
					count = Integer.parseInt(s.toString());
					daysValue = Integer.parseInt(days.getText().toString().trim());
				} catch(Exception e){}
				if(count > daysValue){
					breakfast.setText(Integer.toString(daysValue));
					// Puts the cursor at the end, because setText on an EditText moves it to the
					// start.
					breakfast.setSelection(breakfast.getText().toString().length());
				} else {
					reloadTotal(true);
				}
			}
			
		});
		
		lunch.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				int count = 0;
				int daysValue = 0;
				try{
					count = Integer.parseInt(s.toString());
					daysValue = Integer.parseInt(days.getText().toString().trim());
				} catch(Exception e){}
				if(count > daysValue){
					lunch.setText(Integer.toString(daysValue));
					lunch.setSelection(lunch.getText().toString().length());
				} else {
					reloadTotal(true);
				}
			}
			
		});
		
		dinner.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				int count = 0;
				int daysValue = 0;
				try{
					count = Integer.parseInt(s.toString());
					daysValue = Integer.parseInt(days.getText().toString().trim());
				} catch(Exception e){}
				if(count > daysValue){
					dinner.setText(Integer.toString(daysValue));
					dinner.setSelection(dinner.getText().toString().length());
				} else {
					reloadTotal(true);
				}
			}
			
		});
		
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.regjeringen.no/no/dokumenter/utenlandsregulativet/id438645/"));
				startActivity(intent);				
			}
		});
	
		// -1 marks an expense with no destination yet. Otherwise the row must match both the
		// stored id and the expense's version; with no such row, abroad is null and the next line
		// throws.
		if(expense.governmentType!=-1){
			abroad = new Select()
								.from(Abroad.class)
								.where("Id = ? AND version = ?", expense.governmentType, expense.version).executeSingle();
			destination.setText(abroad.state);
		}
		// Each setText fires a watcher. Days is set before the meal counts so their clamp compares
		// against the stored day count, not against 0. The rate is also set before the meals so
		// their recomputation uses it.
		days.setText(Integer.toString(expense.governmentQuantity));
		foodDrinksRate.setText(String.format("%.2f", expense.foodDrink));
		breakfast.setText(Integer.toString(expense.breakfast));
		lunch.setText(Integer.toString(expense.lunch));
		dinner.setText(Integer.toString(expense.dinner));
		reloadTotal(true);
		description.setText(expense.description);
		
		// Only pending groups (status 0) can be edited
		if(expenseGroup.status!=Status.OPEN){
			destination.setEnabled(false);
			days.setKeyListener(null);
			description.setKeyListener(null);
		}
		
		// Meal counts stay locked until a destination exists. Their listeners are kept so the
		// chooser callback can reattach them, also when another destination is chosen later.
		breakfastKeyListener = breakfast.getKeyListener();
		lunchKeyListener = lunch.getKeyListener();
		dinnerKeyListener = dinner.getKeyListener();
		if(expenseGroup.status!=Status.OPEN || abroad == null){
			breakfast.setKeyListener(null);
			lunch.setKeyListener(null);
			dinner.setKeyListener(null);
		}
	}
	
	/**
	 * Each meal reduces the daily rate by a share per meal counted: 10% for breakfast, 40% for
	 * lunch and 50% for dinner. The total is rate × days minus those reductions. Example: rate
	 * 500, days 3, breakfast 2, lunch 1, dinner 0 give 100, 200 and 0, and a total of 1500 − 300 =
	 * 1200. Each part is parsed in its own try, so an unparsable field zeroes only that part.
	 */
	private Double reloadTotal(boolean actualize){
		Double breakfastValue = 0d;
		try{breakfastValue = Double.parseDouble(foodDrinksRate.getText().toString().replaceAll(",", ".")) * 0.1 * Integer.parseInt(breakfast.getText().toString());} catch (NumberFormatException e) {e.printStackTrace();}
		Double lunchValue = 0d;
		try{lunchValue = Double.parseDouble(foodDrinksRate.getText().toString().replaceAll(",", ".")) * 0.4 * Integer.parseInt(lunch.getText().toString());} catch (NumberFormatException e) {e.printStackTrace();}
		Double dinnerValue = 0d;
		try{dinnerValue = Double.parseDouble(foodDrinksRate.getText().toString().replaceAll(",", ".")) * 0.5 * Integer.parseInt(dinner.getText().toString());} catch (NumberFormatException e) {e.printStackTrace();}
		Double totalValue = 0d;
		try{totalValue = Double.parseDouble(foodDrinksRate.getText().toString().replaceAll(",", ".")) * Integer.parseInt(days.getText().toString()) - breakfastValue - lunchValue - dinnerValue;} catch (NumberFormatException e) {e.printStackTrace();}
		if(actualize){
			// The symbol always comes from the fixed "NOK" row, not from the configured currency.
			// It follows a space, and save splits on that space to recover the amount.
			String currencySymbol = Utils.getInstance(this).getCurrencySymbolFor("NOK");
			breakfastTotal.setText(String.format("%.2f ", breakfastValue) + currencySymbol );
			lunchTotal.setText(String.format("%.2f ", lunchValue) + currencySymbol );
			dinnerTotal.setText(String.format("%.2f ", dinnerValue) + currencySymbol );
			total.setText(String.format("%.2f ", totalValue) + currencySymbol);
		}
		// Returned even when actualize is false, so save can take the amount without rewriting the
		// fields.
		return totalValue;
	}
	
	@Override
	public void finish() {
	    // Every call to finish passes through here, including the home button. Closing requires a
	    // chosen destination and a day count other than empty or "0".
	    if (abroad==null || days.getText().toString().trim().length() == 0 || days.getText().toString().trim().equals("0")) {
	    	showMissingFieldsAlert();
	    } else {
		    save();
		    super.finish();
	    }		
	}
	
	private void showMissingFieldsAlert(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.expense_missing_fields_title));
		alertDialogBuilder.setMessage(getResources().getString(R.string.expense_missing_fields_message));
		// Deleting removes the expense row and closes the screen. The positive button only
		// dismisses the dialog and leaves the user on the screen to complete the fields.
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.expense_missing_fields_delete),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        	expense.delete();
			        	// Calls the superclass finish directly so the override's check does not
			        	// run again and reopen this dialog.
			        	AbroadDetailsActivity.super.finish();					        	
			        }
			});
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.expense_missing_fields_ok),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			});
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
	}
	
	private void save(){
		// Setting the meal counts again lets their watchers cut any count above a day count that
		// was lowered after it.
		breakfast.setText(breakfast.getText().toString());
		lunch.setText(lunch.getText().toString());
		dinner.setText(dinner.getText().toString());
		// The watchers fired above run synchronously, so the clamped counts are already in place
		// when reloadTotal reads them.
		expense.amount = reloadTotal(false);
		// A field that fails to parse leaves the value already stored in the expense unchanged.
		try{expense.governmentQuantity = Integer.parseInt(days.getText().toString().trim());} catch(NumberFormatException e){}
		try{expense.foodDrink = Double.parseDouble(foodDrinksRate.getText().toString().trim().replaceAll(",", "."));} catch(NumberFormatException e){}
		try{expense.breakfast = Integer.parseInt(breakfast.getText().toString().trim());} catch(NumberFormatException e){}
		try{expense.lunch = Integer.parseInt(lunch.getText().toString().trim());} catch(NumberFormatException e){}
		try{expense.dinner = Integer.parseInt(dinner.getText().toString().trim());} catch(NumberFormatException e){}
		// The totals are shown as "<amount> <currency symbol>"; only the amount is parsed
		try{expense.breakfastTotal = Double.parseDouble(breakfastTotal.getText().toString().trim().split(" ")[0].replaceAll(",", "."));} catch(NumberFormatException e){}
		try{expense.lunchTotal = Double.parseDouble(lunchTotal.getText().toString().trim().split(" ")[0].replaceAll(",", "."));} catch(NumberFormatException e){}
		try{expense.dinnerTotal = Double.parseDouble(dinnerTotal.getText().toString().trim().split(" ")[0].replaceAll(",", "."));} catch(NumberFormatException e){}
		expense.description = description.getText().toString();
		// abroad is non-null here because finish only calls save after checking it.
		expense.governmentType = abroad.getId();
		expense.save();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so only the home button acts in the action bar.
        return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Up navigation goes through the overridden finish, so it validates and saves like any
    	// other close.
    	case android.R.id.home:
    		finish();
            break;
        default:
            break;
    	}
    	return true;
    }	
}
