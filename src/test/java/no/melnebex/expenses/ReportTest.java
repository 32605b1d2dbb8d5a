/*
 * Robolectric tests for sending a group as a PDF report and for the group's status after it is
 * sent. openTravel builds a travel group with one expense of each kind, plus a receipt photo, then
 * opens the group screen. sendConfirmed taps send, confirms, waits for background work, and
 * returns the email Intent wrapped in the chooser. The tests then read the written PDF with
 * PdfReader and PdfTextExtractor, check the stored status (0 open, 1 sent, 2 paid) and the frozen
 * amounts, and check the actions offered from the group screen and the main list. The group field
 * holds the group from openTravel, so that folder and pdf can build its paths.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import no.melnebex.expenses.activities.ExpenseGroupDetailsActivity;
import no.melnebex.expenses.activities.ExpensesActivity;
import no.melnebex.expenses.activities.ExpensesGroupActivity;
import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.model.Expense;
import no.melnebex.expenses.model.ExpenseGroup;
import no.melnebex.expenses.model.GovernmentRate;
import no.melnebex.expenses.model.Photo;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest extends AppTestCase {

	private ExpenseGroup group;

	private File folder() {
		// The group's output folder lies under external storage, inside the configured output
		// folder name and then the group id. Receipts and the report are written here.
		return new File(Environment.getExternalStorageDirectory() + "/" + string(R.string.output_folder) + "/" + group.getId());
	}

	private File pdf() {
		// The report's name joins the group title and the configured user's name.
		return new File(folder(), "Messe Berlin Kari Nordmann.pdf");
	}

	/** A travel with an expense of each kind and a receipt photo, opened on the group screen. */
	private ExpensesGroupActivity openTravel() throws Exception {
		configure();
		// The third argument is 100, and the report below lists 100.00 kr, which is subtracted
		// from the gross total.
		group = group("Messe Berlin", 0, 100);
		group.isTravel = 1;
		// The deprecated Date constructor counts years from 1900 and months from 0, so this is
		// 10.03.2026 09:30.
		group.startDate = new Date(126, 2, 10, 9, 30);
		group.endDate = new Date(126, 2, 13, 18, 0);
		group.description = "Stand på messen";
		group.save();
		Expense dinner = expense(group, "Middag", 200, "EUR");
		// Two national lunches at -312 and 100 km of car allowance at 410, plus a 4-day Germany
		// stay at 1275 with 2 breakfasts.
		rateExpense(1, 2, new Select().from(GovernmentRate.class).where("name = ?", "Dekket lunsj (reise over 12 timer)").executeSingle().getId(), 2, -312);
		Expense car = rateExpense(1, 2, new Select().from(GovernmentRate.class).where("name = ?", "Bilgodtgjørelse t.o.m. 10 000 km").executeSingle().getId(), 100, 410);
		car.isCheckbox1 = 1;
		car.save();
		Expense abroad = rateExpense(2, 3, new Select().from(Abroad.class).where("state = ?", "Tyskland").executeSingle().getId(), 4, 1275);
		abroad.breakfast = 2;
		abroad.save();

		// The receipt file must sit at the path the Photo row names, inside the expense's folder.
		// Otherwise report generation cannot find it.
		File receipt = new File(folder(), dinner.getId() + "/1.jpg");
		receipt.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(receipt)) {
			Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Photo photo = new Photo();
		photo.expenseId = dinner.getId();
		photo.filename = "1.jpg";
		photo.filenameEdited = "1_edit.jpg";
		photo.save();
		return start(ExpensesGroupActivity.class, withId(group.getId()));
	}

	/**
	 * kind is stored as isGovernment, where 1 means a national rate and 2 a foreign one. The
	 * amount is stored as given, not computed from the rate.
	 */
	private Expense rateExpense(int kind, int version, long rate, int quantity, double amount) {
		Expense expense = expense(group, "", amount, "NOK");
		expense.isGovernment = kind;
		expense.version = version;
		expense.governmentType = rate;
		expense.governmentQuantity = quantity;
		expense.save();
		return expense;
	}

	private static String pdfText(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getPath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs up to and including getNumberOfPages.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	private static Intent sendConfirmed(ExpensesGroupActivity screen) throws Exception {
		// Menu item 300 asks for confirmation. The positive button starts the report, and
		// waitForBackground lets it finish before the started Intent is read.
		tapMenu(screen, 300);
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		waitForBackground();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email Intent is wrapped inside the chooser Intent as EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sendWritesThePdfOpensTheMailAndFreezesTheGroup() throws Exception {
		ExpensesGroupActivity screen = openTravel();
		// 1579.90 (200 EUR) - 312 + 410 + 1275 = 2952.90 gross, and minus the 100.00 prepayment
		// this gives 2852.90 kr.
		assertEquals("2852.90 kr", text(screen, R.id.total_amount));
		Intent email = sendConfirmed(screen);

		assertEquals("lonn@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is the title and user name followed by the start date.
		assertEquals("Messe Berlin Kari Nordmann 10.03.2026", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(context.getString(R.string.email_body, "Messe Berlin"), email.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(pdf()), attached.get(0));

		PdfReader reader = new PdfReader(pdf().getPath());
		// This data fills two pages, and the text must include the "Side 1" and "Side 2" page
		// labels.
		assertEquals(2, reader.getNumberOfPages());
		String text = pdfText(pdf()).replace('\n', ' ');
		for (String expected : new String[] { "Messe Berlin", "Kari Nordmann", "Melnebex AS", "kari@example.com", "12345678",
				"10.03.2026 09:30", "13.03.2026 18:00", "Stand på messen", "Middag", "Mat og drikke", "200.00 €",
				"2 x Dekket lunsj (reise over 12 timer)", "-312.00 kr", "100 x Bilgodtgjørelse t.o.m. 10 000 km",
				"Passasjer med: Ja", "Kjøring på skogs- eller anleggsvei: Nei", "Kost i Tyskland (4 døgn)", "2 x frokost",
				"2952.90 kr", "100.00 kr", "2852.90 kr", "Signatur", "Side 1", "Side 2" }) {
			assertTrue(expected + " in " + text, text.contains(expected));
		}

		// Sending sets status 1 and freezes each foreign-currency expense at its converted NOK
		// amount.
		assertEquals(1, (int) new Select().from(ExpenseGroup.class).executeSingle().status);
		Expense dinner = new Select().from(Expense.class).where("title = ?", "Middag").executeSingle();
		assertEquals("NOK", dinner.fixedCurrency);
		assertEquals(1579.90, dinner.fixedAmount, 1e-6);
	}

	@Test
	public void sendRefusesAGroupWithoutTitleOrExpenses() throws Exception {
		configure();
		group = group("", 0, 0);
		ExpensesGroupActivity screen = start(ExpensesGroupActivity.class, withId(group.getId()));
		tapMenu(screen, 300);
		// With an empty title, sending shows the missing-send-fields message. Its positive button
		// opens the group details with the group id as the "ID" extra.
		assertEquals(string(R.string.expense_missing_fields_message_send), shadowOf(latestAlert()).getMessage());
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(group.getId(), startNext(screen, ExpenseGroupDetailsActivity.class).getIntent().getExtras().get("ID"));

		group.title = "Tom";
		group.save();
		resume(screen);
		AlertDialog before = latestAlert();
		tapMenu(screen, 300);
		// Once there is a title but no expenses, no new alert opens. The same alert object remains
		// the latest, a no-expenses message appears in the window instead, and the status stays 0.
		assertTrue(before == latestAlert());
		assertTrue(texts(screen.getWindow().getDecorView()).contains(string(R.string.no_expenses)));
		assertEquals(0, (int) new Select().from(ExpenseGroup.class).executeSingle().status);
	}

	@Test
	public void sendStopsWhenAReceiptCannotBeRead() throws Exception {
		ExpensesGroupActivity screen = openTravel();
		// Removing the receipt file makes the report fail. No chooser starts, a not-generated
		// message appears, and the group stays open.
		assertTrue(new File(folder(), new Select().from(Photo.class).executeSingle().expenseId + "/1.jpg").delete());
		tapMenu(screen, 300);
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		waitForBackground();

		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(texts(screen.getWindow().getDecorView()).contains(string(R.string.report_not_generated)));
		assertEquals(0, (int) new Select().from(ExpenseGroup.class).executeSingle().status);
	}

	@Test
	public void sentGroupShowsItsReportOrIsSentAgainAndCanBeMarkedPaid() throws Exception {
		ExpensesGroupActivity screen = openTravel();
		sendConfirmed(screen);
		resume(screen);
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// After sending, the first menu item is hidden and the fourth is shown.
		assertFalse(menu.getItem(0).isVisible());
		assertTrue(menu.getItem(3).isVisible());
		// Deleting the PDF shows what the send menu offers once the report is gone.
		pdf().delete();

		tapMenu(screen, 300);
		// For a sent group, the send menu's negative button shows the report. Without the file it
		// only shows a not-available message.
		clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(texts(screen.getWindow().getDecorView()).contains(string(R.string.report_not_available)));
		tapMenu(screen, 300);
		// The positive button sends again, which writes the PDF anew and starts the chooser.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		waitForBackground();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(pdf().exists());
		tapMenu(screen, 300);
		clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf()), view.getData());

		// Menu item 400, once confirmed, marks the group paid, which is status 2.
		tapMenu(screen, 400);
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, (int) new Select().from(ExpenseGroup.class).executeSingle().status);
	}

	@Test
	public void frozenTotalsStayWhenARateChangesAfterSending() throws Exception {
		ExpensesGroupActivity screen = openTravel();
		sendConfirmed(screen);
		Currency euro = new Select().from(Currency.class).where("name = ?", "EUR").executeSingle();
		// Changing the EUR rate after sending must not change any total, because the dinner's
		// amount was frozen when it was sent.
		euro.rate = 0.5;
		euro.save();

		resume(screen);
		assertEquals("2852.90 kr", text(screen, R.id.total_amount));
		ListView list = (ListView) start(ExpensesActivity.class, new Intent()).findViewById(R.id.list);
		// The main list row shows 2952.90 kr, the gross total before the prepayment, while the
		// group screen shows the net 2852.90.
		assertTrue(row(list, 2), row(list, 2).endsWith(" | 2952.90 kr"));
	}

	@Test
	public void groupListActionsMarkPaidShowTheReportAndDelete() throws Exception {
		sendConfirmed(openTravel());
		ExpensesActivity main = start(ExpensesActivity.class, new Intent());
		ListView list = (ListView) main.findViewById(R.id.list);

		// The sent group's row is at position 2. Its action list offers three actions, and action
		// 1 marks the group paid.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, group.getId());
		idle();
		ListView actions = (ListView) latestDialog().findViewById(R.id.list);
		assertEquals(3, actions.getAdapter().getCount());
		actions.performItemClick(null, 1, 1);
		idle();
		assertEquals(2, (int) new Select().from(ExpenseGroup.class).executeSingle().status);
		// Once the group is paid, row 2 holds the refunded header and the group itself moves to
		// row 3.
		assertEquals(string(R.string.expense_group_refunded), row(list, 2));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, group.getId());
		idle();
		actions = (ListView) latestDialog().findViewById(R.id.list);
		// A paid group offers two actions: 0 opens the PDF report, and 1 deletes the group.
		assertEquals(2, actions.getAdapter().getCount());
		actions.performItemClick(null, 0, 0);
		idle();
		assertEquals(Uri.fromFile(pdf()), shadowOf(main).getNextStartedActivity().getData());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, group.getId());
		idle();
		((ListView) latestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
		idle();
		assertEquals(0, new Select().from(ExpenseGroup.class).execute().size());
		assertEquals(0, new Select().from(Expense.class).execute().size());
		// Deleting removes the group, its expenses and its output folder. The list is hidden once
		// no groups remain.
		assertFalse(folder().exists());
		assertEquals(android.view.View.GONE, list.getVisibility());
	}
}
