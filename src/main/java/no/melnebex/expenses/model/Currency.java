package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A currency and its rate as units per euro; EUR itself is stored at 1.0.
 */
@Table(name = "currencies")
public class Currency extends Model {

	@Column(name = "name")
	public String name;

	@Column(name = "symbol")
	public String symbol;

	@Column(name = "rate")
	public Double rate;

	public Currency() {
		super(); // Make sure to have a default constructor for every ActiveAndroid model
	}

	public Currency(String name, String symbol, Double rate) {
		super();
		this.name = name;
		this.symbol = symbol;
		this.rate = rate;
	}
}
