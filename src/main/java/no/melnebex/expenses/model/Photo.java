package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "photos")
public class Photo extends Model {

    @Column(name = "filename")
    public String filename;

    @Column(name = "filenameEdited")
    public String filenameEdited;

    @Column(name = "expense_id")
    public Long expenseId;

    public Photo() {
        super(); // Make sure to have a default constructor for every ActiveAndroid model
        // -1 means the photo belongs to no expense. Both filenames start null.
        expenseId = -1L;
    }
}
