package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "categories")
public class Category extends Model {

    @Column(name = "name")
    public String name;

    public Category() {
        super(); // Make sure to have a default constructor for every ActiveAndroid model
    	// name starts empty rather than null, so it can be read without a null check.
    	name = "";
    }
    
    public Category(String name) {
        super();
        this.name = name;
    }
}
