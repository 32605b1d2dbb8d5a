/*
 * Keeps the user's sender details, recipient email and currency as one ActiveAndroid row, and
 * tells whether the required sender fields are still blank.
 */
package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "configurations")
public class Configuration extends Model {

	@Column(name = "name")
	public String name;
	
	@Column(name = "company")
	public String company;

	@Column(name = "sender_email")
	public String senderEmail;

	@Column(name = "telephone")
	public String telephone;

	@Column(name = "recipient_email")
	public String recipientEmail;

	@Column(name = "currency")
	public String currency;

	/**
	 * Fields start as empty strings rather than null, so needSetup can call trim on a freshly
	 * built object.
	 */
	public Configuration() {
		super(); // Make sure to have a default constructor for every ActiveAndroid model
		name = "";
		company = "";
		senderEmail = "";
		telephone = "";
		recipientEmail = "";
		currency = "";
	}

	/**
	 * Returns true when name, company, sender email or telephone is blank after trimming;
	 * recipient email and currency are not checked. For example, a telephone of "  " trims to
	 * length 0, so the result is true.
	 */
	public boolean needSetup(){
		boolean needSetup = false;
		
		if (name.trim().length() <= 0 || company.trim().length() <= 0 || senderEmail.trim().length() <= 0 || telephone.trim().length() <= 0 )
			needSetup = true;
		
		return needSetup;
	}

}
