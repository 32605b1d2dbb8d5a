/*
 * An ActiveAndroid row for a group of expenses with dates, a status and a prepayment. New groups
 * start OPEN, with both dates set to the moment of creation and a prepayment of zero.
 */
package no.melnebex.expenses.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "expense_groups")
public class ExpenseGroup extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "start_date")
    public Date startDate;

    @Column(name = "end_date")
    public Date endDate;

    /**
     * Holds one of the Status constants; ExpenseGroupActionDialog offers different actions for
     * each value.
     */
    @Column(name = "status")
    public Integer status;

    /**
     * Stored as an Integer flag and defaults to 0.
     */
    @Column(name = "isTravel")
    public Integer isTravel;

    @Column(name = "description")
    public String description;

    @Column(name = "prepayment")
    public Double prepayment;

    public ExpenseGroup() {
        super(); // Make sure to have a default constructor for every ActiveAndroid model

        title = "";
        startDate = new Date();
        endDate = new Date();
        status = Status.OPEN;
        isTravel = 0;
        description = "";
        prepayment = 0.0d;
    }

}
