/*
 * An ActiveAndroid row for a foreign destination, stored in the abroads table with continent,
 * state and two totals.
 */
package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import no.melnebex.expenses.MainApplication;

@Table(name = "abroads")
public class Abroad extends Model {
	
	@Column(name = "continent")
	public String continent;
	
	@Column(name = "state")
	public String state;
	
	@Column(name = "amountTotal")
	public Double amountTotal;

	@Column(name = "foodTotal")
	public Double foodTotal;

	@Column(name = "version")
	public int version;

	/**
	 * ActiveAndroid builds rows with this constructor when loading them. version stays 0 until the
	 * stored column value is filled in.
	 */
	public Abroad(){
		
	}

	public Abroad(String continent, String state, Double amountTotal, Double foodTotal){
		super();
		this.continent = continent;
		this.state = state;
		this.amountTotal = amountTotal;
		this.foodTotal = foodTotal;
		// New rows are stamped with the current ABROAD_VERSION, so rows from different rate tables
		// can be told apart by this column.
		this.version = MainApplication.ABROAD_VERSION;
	}
}
