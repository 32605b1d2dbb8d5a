/*
 * Gives the app shared helpers: date formats, currency lookups, display labels for categories and
 * government rates, deletion of expense groups, and a sorted category list. It is a lazily created
 * singleton that keeps the Context from its first getInstance call. That Context resolves every
 * string resource used here. Database access goes through ActiveAndroid Select queries on the
 * Configuration, Currency, Category, ExpenseGroup and Expense tables. The label methods and
 * getSortedCategories work together: categories are ordered by the localized label, not by the
 * stored key.
 */
package no.melnebex.expenses;

import android.content.Context;
import android.os.Environment;

import com.activeandroid.query.Select;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.GovernmentRate;

public class Utils {
	
    private static Utils instance;
    
	private Context context;
	
	/**
	 * Creates the instance on the first call only. The context passed then is kept for the life of
	 * the process, and the argument is ignored on every later call.
	 */
	public static Utils getInstance(Context context){
		if (instance == null) {
			instance = new Utils(context);
		} 
		return instance;
	}
	
	private Utils(Context context){
		this.context = context;
		// Both patterns are read from string resources once, at construction. Later resource
		// changes do not reach these formatters.
		simpleDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format));
		simpleDateTimeFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_time_format));
	}
	
	private SimpleDateFormat simpleDateFormat;
	private SimpleDateFormat simpleDateTimeFormat;
	
	public SimpleDateFormat getSimpleDateFormat() {
		return simpleDateFormat;
	}

	public SimpleDateFormat getSimpleDateTimeFormat() {
		return simpleDateTimeFormat;
	}
	
	
	/*
	 * CURRENCY
	 */
	
	public String getCurrencyName(){
		// executeSingle returns one Configuration row. If no row exists, the field access below
		// throws a NullPointerException.
		Configuration config = new Select().from(Configuration.class).executeSingle();
		return config.currency;
	}
	
	public String getCurrencySymbol(){
		Configuration config = new Select().from(Configuration.class).executeSingle();
		// Needs two queries: the configured currency name comes from Configuration, then the
		// Currency row with that name supplies the symbol. A name with no matching Currency row
		// makes the next line throw.
		Currency curr = new Select().from(Currency.class).where("name = ?", config.currency).executeSingle();
		return curr.symbol;
	}
	
	public String getCurrencySymbolFor(String name){
		// Looks up an explicit currency name instead of the configured one. An unknown name gives
		// null, and the field access throws.
		Currency curr = new Select().from(Currency.class).where("name = ?", name).executeSingle();
		return curr.symbol;
	}
	
	public Double getCurrencyRate(){
		Configuration config = new Select().from(Configuration.class).executeSingle();
		// Same two-step lookup as getCurrencySymbol, returning the stored rate instead of the
		// symbol.
		Currency curr = new Select().from(Currency.class).where("name = ?", config.currency).executeSingle();
		return curr.rate;	
	}
	
	public Double getCurrencyRateFor(String name){
		Currency curr = new Select().from(Currency.class).where("name = ?", name).executeSingle();
		return curr.rate;	
	}
	
	/**
	 * Keys held in Category.name; getStringForCategory compares them without regard to case.
	 */
	public static final String CATEGORY_ACCOMODATIONS = "accomodations";
	
	public static final String CATEGORY_FOOD = "food";
	
	public static final String CATEGORY_GOODS = "goods";
	
	public static final String CATEGORY_TRANSPORTS = "transports";
	
	public static final String CATEGORY_COMPUTEREQUIPMENT = "computerequipment";
	
	public static final String CATEGORY_OFFICESUPPLIES = "officesupplies";
	
	public static final String CATEGORY_ENTERTAINMENT = "entertainment";
	
	public static final String CATEGORY_TRAININGEDUCATION = "trainingeducation";
	
	public static final String CATEGORY_OTHER = "other";
	
	/**
	 * Checks the keys in turn with equalsIgnoreCase, so "FOOD" and "food" both give the food
	 * label. Any name that matches none of the listed keys falls through to the "other" label.
	 */
	public String getStringForCategory(Category category){
		if(category.name.equalsIgnoreCase(CATEGORY_ACCOMODATIONS)){
			return context.getResources().getString(R.string.category_accomodations);
		} else if(category.name.equalsIgnoreCase(CATEGORY_FOOD)){
			return context.getResources().getString(R.string.category_food);
		} else if(category.name.equalsIgnoreCase(CATEGORY_GOODS)){
			return context.getResources().getString(R.string.category_goods);
		} else if(category.name.equalsIgnoreCase(CATEGORY_TRANSPORTS)){
			return context.getResources().getString(R.string.category_transports);
		} else if(category.name.equalsIgnoreCase(CATEGORY_COMPUTEREQUIPMENT)){
			return context.getResources().getString(R.string.category_computerequipment);
		} else if(category.name.equalsIgnoreCase(CATEGORY_OFFICESUPPLIES)){
			return context.getResources().getString(R.string.category_officesupplies);
		} else if(category.name.equalsIgnoreCase(CATEGORY_ENTERTAINMENT)){
			return context.getResources().getString(R.string.category_entertainment);
		} else if(category.name.equalsIgnoreCase(CATEGORY_TRAININGEDUCATION)){
			return context.getResources().getString(R.string.category_trainingeducation);
		} else {
			return context.getResources().getString(R.string.category_other);
		}
	}
	
	/**
	 * Keys held in GovernmentRate.name for rates older than version 2; getStringForGovernmentRate
	 * maps them to string resources.
	 */
	public static final String GOVERNMENT_RATE_DAGREISE_0_5 = "dagreise_0_5";
	
	public static final String GOVERNMENT_RATE_DAGREISE_5_9 = "dagreise_5_9";
	
	public static final String GOVERNMENT_RATE_DAGREISE_9_12 = "dagreise_9_12";
	
	public static final String GOVERNMENT_RATE_DAGREISE_12 = "dagreise_12";
	
	public static final String GOVERNMENT_RATE_REISE_12 = "reise_12";
	
	public static final String GOVERNMENT_RATE_ADMIN = "admin";
	
	public static final String GOVERNMENT_RATE_VED_OVERNATTING = "ved_overnatting";
	
	public static final String GOVERNMENT_RATE_TIL_OVERNATTING = "til_overnatting";
	
	public static final String GOVERNMENT_RATE_UNDER_10000 = "under_10000";
	
	public static final String GOVERNMENT_RATE_ELBIL = "el_bil";
	
	public static final String GOVERNMENT_RATE_OVER_10000 = "over_10000";
	
	public static final String GOVERNMENT_RATE_LUNSJ = "lunsj";
	
	public static final String GOVERNMENT_RATE_MIDDAG = "middag";
	
	public static final String GOVERNMENT_RATE_FROKOST_OVERNATTING = "frokost_overnatting";
	
	public static final String GOVERNMENT_RATE_LUNSJ_OVERNATTING = "lunsj_overnatting";
	
	public static final String GOVERNMENT_RATE_MIDDAG_OVERNATTING = "middag_overnatting";
	
	public String getStringForGovernmentRate(GovernmentRate rate){
		// Rates of version 2 or higher carry their display text directly in name and are returned
		// unchanged. Only older rates go through the resource mapping.
		if(rate.version >= 2) return rate.name;
		else {
			if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_DAGREISE_0_5)){
				return context.getResources().getString(R.string.gov_dagreise_0_5);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_DAGREISE_5_9)){
				return context.getResources().getString(R.string.gov_dagreise_5_9);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_DAGREISE_9_12)){
				return context.getResources().getString(R.string.gov_dagreise_9_12);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_DAGREISE_12)){
				return context.getResources().getString(R.string.gov_dagreise_12);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_REISE_12)){
				return context.getResources().getString(R.string.gov_reise_12);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_ADMIN)){
				return context.getResources().getString(R.string.gov_admin);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_VED_OVERNATTING)){
				return context.getResources().getString(R.string.gov_ved_overnatting);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_TIL_OVERNATTING)){
				return context.getResources().getString(R.string.gov_til_overnatting);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_UNDER_10000)){
				return context.getResources().getString(R.string.gov_under_10000);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_ELBIL)){
				return context.getResources().getString(R.string.gov_elbil);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_OVER_10000)){
				return context.getResources().getString(R.string.gov_over_10000);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_LUNSJ)){
				return context.getResources().getString(R.string.gov_lunsj);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_MIDDAG)){
				return context.getResources().getString(R.string.gov_middag);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_FROKOST_OVERNATTING)){
				return context.getResources().getString(R.string.gov_frokost_overnatting);
			} else if(rate.name.equalsIgnoreCase(GOVERNMENT_RATE_LUNSJ_OVERNATTING)){
				return context.getResources().getString(R.string.gov_lunsj_overnatting);
			} else {
				return context.getResources().getString(R.string.gov_middag_overnatting);
			}
		}
	}
	
	/**
	 * Delete file or folder recursively
	 *
	 * @param fileOrDirectory
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    // Children are deleted first because File.delete only removes a directory once it is
	    // empty. If listFiles returns null for an unreadable directory, the loop throws.
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    // The boolean result of delete is ignored, so a failed deletion goes unreported.
	    fileOrDirectory.delete();
	}
	
	/**
	 * Removes the group row, then each Expense whose expense_group_id matches, then the group's
	 * folder on external storage. That folder holds the per-expense subfolders created by the
	 * detail screens.
	 */
	public void deleteExpenseGroup(Long expenseGroupId){
		// If no group has this id, executeSingle gives null and delete throws before any expense
		// or file is removed.
		ExpenseGroup expenseGroup = new Select().from(ExpenseGroup.class).where("Id = " + expenseGroupId).executeSingle();
		expenseGroup.delete();
		List<Expense> expenses = new Select().from(Expense.class).where("expense_group_id = " + expenseGroupId).execute();
		for (Expense expense : expenses) {
			expense.delete();
		}
		
		File destination = new File(Environment.getExternalStorageDirectory() 
		    	+ "/" + context.getResources().getString(R.string.output_folder) + "/" + expenseGroupId + "/"); 	
		deleteRecursive(destination);
	}
	
	public List<Category> getSortedCategories(){
		// The "other" row is left out here and appended at the end, so it always ends the list
		// whatever its label sorts to.
		List<Category> categories = new Select().from(Category.class).where("name <> ?", "other").orderBy("name ASC").execute();
		
		// Sort the categories by name
		Comparator<Category> comparator = new Comparator<Category>() {
		    @Override
		    public int compare(Category category1, Category category2)
		    {
		        // Orders by the localized label, so the list matches what the user reads rather
		        // than the stored keys. String.compareTo is case-sensitive, so upper-case labels
		        // sort before lower-case ones.
		        String sort1 = getStringForCategory(category1);
		        String sort2 = getStringForCategory(category2);
		        return sort1.compareTo(sort2);
		    }
		};
		Category[] sortedArray = categories.toArray(new Category[categories.size()]);
		// Arrays.sort on objects is stable, so categories with equal labels keep the name ASC
		// order from the query.
		Arrays.sort(sortedArray, comparator);
		List<Category> sortedList = Arrays.asList(sortedArray);
		
		// Arrays.asList returns a fixed-size list, so the items are copied into an ArrayList to
		// allow appending "other".
		List<Category> sortedElements = new ArrayList<Category>();
		sortedElements.addAll(sortedList);
		
		Category other = new Select().from(Category.class).where("name = ?", "other").executeSingle();
		if(other!=null)
			sortedElements.add(other);
				
		return sortedElements;
	}
}
