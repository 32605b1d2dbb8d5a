/*
 * An ActiveAndroid row for a named government rate amount, tagged with the version of its rate
 * table.
 */
package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import no.melnebex.expenses.MainApplication;

@Table(name = "government_rates")
public class GovernmentRate extends Model {

	@Column(name = "name")
	public String name;

	@Column(name = "amount")
	public Double amount;
	
	@Column(name = "version")
	public int version;

	public GovernmentRate(){
		super();
	}

	public GovernmentRate(String name, Double amount){
		super();
		this.name = name;
		this.amount = amount;
		// New rows take GOVERNMENTRATE_VERSION, and Expense looks a rate up by this version and
		// its Id together.
		this.version = MainApplication.GOVERNMENTRATE_VERSION;
	}
}
