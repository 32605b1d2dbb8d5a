/*
 * An ActiveAndroid row for one expense, covering plain amounts as well as government-rate entries
 * with meal counts, checkboxes and date ranges. isGovernment decides the kind.
 * getDescriptionForPDF builds the exported text from it: 1 looks up a GovernmentRate by
 * governmentType and version, 2 appends meal counts, and other values keep the plain description.
 * The default constructor reads the currency through MainApplication.context, so that context must
 * be set before any Expense is built.
 */
package no.melnebex.expenses.model;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

import no.melnebex.expenses.MainApplication;
import no.melnebex.expenses.R;
import no.melnebex.expenses.Utils;

@Table(name = "expenses")
public class Expense extends Model {

    @Column(name = "title")
    public String title;

    /**
     * Holds a category row id; -1 is the default when none is set.
     */
    @Column(name = "category")
    public Long category;

    @Column(name = "amount")
    public Double amount;
    
    /**
     * Matched together with governmentType when looking up the GovernmentRate row.
     */
    @Column(name = "version")
    public int version;
    
    @Column(name = "government_quantity")
    public Integer governmentQuantity;

    @Column(name = "currency")
    public String currency;
    
    @Column(name = "date")
    public Date date;

    @Column(name = "description")
    public String description;

    /**
     * Id of the owning ExpenseGroup; -1 is the default.
     */
    @Column(name = "expense_group_id")
    public Long expenseGroupId;

    @Column(name = "fixedAmount")
    public Double fixedAmount;

    @Column(name = "fixedCurrency")
    public String fixedCurrency;

    /**
     * Read by getDescriptionForPDF. A null value fails on unboxing there and falls back to the
     * plain description.
     */
    @Column(name = "is_government")
    public Integer isGovernment;

    @Column(name = "government_type")
    public Long governmentType;

    @Column(name = "accomodation")
    public Double accomodation;

    @Column(name = "fooddrink")
    public Double foodDrink;

    /**
     * Meal counts that appear only as text in the type 2 description.
     */
    @Column(name = "breakfast")
    public int breakfast;

    @Column(name = "lunch")
    public int lunch;

    @Column(name = "dinner")
    public int dinner;

    @Column(name = "breakfastTotal")
    public Double breakfastTotal;

    @Column(name = "lunchTotal")
    public Double lunchTotal;

    @Column(name = "dinnerTotal")
    public Double dinnerTotal;

    /**
     * A value of 1 means ticked; printed as Ja or Nei for the four matched rate names.
     */
    @Column(name = "checkbox1")
    public Integer isCheckbox1;

    @Column(name = "checkbox2")
    public Integer isCheckbox2;

    @Column(name = "multipleDays")
    public Integer multipleDays;

    @Column(name = "endDate")
    public Date endDate;
    
    public Expense() {
        super(); // Make sure to have a default constructor for every ActiveAndroid model

        title = "";
        category = -1L;
        amount = new Double(0);
        // ActiveAndroid also calls this constructor while loading rows, so even queries need
        // MainApplication.context to be set.
        currency = Utils.getInstance(MainApplication.context).getCurrencyName();
        date = new Date();
        description = "";
        expenseGroupId = -1L;
        fixedAmount = new Double(0);
        fixedCurrency = "";
        isGovernment = 0;
        governmentType = -1L;
        accomodation = new Double(0);
        foodDrink = new Double(0);
        isCheckbox1 = 0;
        isCheckbox2 = 0;
    	multipleDays = 0;
    	endDate = new Date();
    }


    public String getDescriptionForPDF(Context context){

        String descriptionPDF = description;
        try {
            // Type 2 example: breakfast 1, lunch 2, dinner 0 gives the description, a newline,
            // then "(1 x …, 2 x …, 0 x …)", with the meal labels taken from resources.
            if (isGovernment == 2)
            {
                // A null description becomes an empty string before the extra line is appended.
                descriptionPDF = (description != null ? description : "") + "\n" + "(" + breakfast + " x " + context.getString(R.string.abroad_breakfast) + ", "+ lunch + " x " + context.getString(R.string.abroad_lunch) + ", " + dinner + " x " + context.getString(R.string.abroad_dinner) + ")";
            }
            else if (isGovernment == 1)
            {
                // Matches both version and Id, so a rate row from another table version is not
                // used. When nothing matches, the plain description is kept.
                GovernmentRate governmentRateExpense = new Select().from(GovernmentRate.class).where("version = ? AND Id = ?", version, governmentType).executeSingle();

                // Only rates with one of these four stored names get the two checkbox lines.
                if (governmentRateExpense != null && (governmentRateExpense.name.equals("under_10000") || governmentRateExpense.name.equals("over_10000") || governmentRateExpense.name.equals("Bilgodtgjørelse t.o.m. 10 000 km") || governmentRateExpense.name.equals("Bilgodtgjørelse over 10 000 km"))) {

                    descriptionPDF = (description != null ? description : "") + "\n" +  context.getString(R.string.government_checkbox_1)
                            + " " + ((isCheckbox1 == 1) ? "Ja" : "Nei" ) +
                            "\n" + context.getString(R.string.government_checkbox_2)
                            + " " + ((isCheckbox2 == 1) ? "Ja" : "Nei");
                }
            }
        } catch (Exception e){
            // Any failure here, such as a query error or a null Integer during unboxing, falls
            // back to the raw description.
            e.printStackTrace();
            descriptionPDF = description;
        }

        return descriptionPDF;
    }
}
