/*
 * Fills the app's ActiveAndroid database with default data each time the process starts, but only
 * where rows are missing. onCreate stores the application in a static field and then calls
 * fillDatabase. fillDatabase checks each table on the calling thread. For each table that is
 * empty, or that lacks the current data version, it starts its own AsyncTask to insert a fixed
 * list of rows. The inserts therefore finish after onCreate returns, so code that reads these
 * tables very early may still find them empty. The currency task also writes a last-update value
 * to shared preferences.
 */
package no.melnebex.expenses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.activeandroid.query.Select;

import java.util.List;

import no.melnebex.expenses.model.Abroad;
import no.melnebex.expenses.model.Category;
import no.melnebex.expenses.model.Configuration;
import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.model.GovernmentRate;

/**
 * As an Application subclass it is created once per process, before any activity. The checks below
 * therefore run before the first screen is built.
 */
public class MainApplication extends Application {
	
	/**
	 * Holds the application instance once onCreate has run. It is null before that and is never
	 * reset, so code without its own Context can reach resources through it.
	 */
	public static Context context;
	
	/**
	 * Compared against the version column of GovernmentRate rows. When no row carries this number,
	 * the whole rate list is inserted again at startup. Rows with other versions are not deleted
	 * here, so raising the number adds a new set next to the old one.
	 */
	public static final int GOVERNMENTRATE_VERSION = 2;
	/**
	 * Plays the same role for Abroad rows. A mismatch makes the task below insert every country
	 * entry again.
	 */
	public static final int ABROAD_VERSION = 3;
	
	@Override
	public void onCreate() {
		// Must run first, because ActiveAndroid's Application base initializes the database in
		// onCreate. Every Select in fillDatabase depends on that.
		super.onCreate();
		// Assigned before fillDatabase, so anything reached during seeding that reads the static
		// field already finds a non-null value.
		context = this;
		// Runs synchronously on the main thread. Only the existence checks happen here; the bulk
		// inserts are handed to background tasks.
		fillDatabase();
	}
	
	/**
	 * Each block follows the same pattern: query, test for null or empty, and if so start an
	 * AsyncTask that saves a hard-coded list. The blocks are independent, so an already filled
	 * table never stops another table from being filled.
	 */
	private void fillDatabase() {
		// The single Configuration row that the settings screen edits and the app reads.
		if (new Select().from(Configuration.class).executeSingle() == null) {
			// Saved on the main thread rather than in a task, so the row exists as soon as
			// onCreate returns. On later starts executeSingle finds it and nothing is written.
			new Configuration().save();
		}
		// The full list is loaded only to test whether it is empty; it is not used afterwards.
		List<Currency> currencies = new Select().from(Currency.class).execute();
		// A null list and an empty list both count as having no currencies. A single existing
		// currency row skips the whole list, so rates stored earlier are never overwritten here.
		if (currencies == null || currencies.size() == 0) {
			// doInBackground runs off the main thread. getResources and getSharedPreferences
			// resolve against the enclosing application, because the anonymous class captures it.
			new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... arg0) {
					// All 34 currency saves share one transaction, which is committed only when
					// endTransaction follows setTransactionSuccessful. Grouping them avoids a
					// separate disk commit for each row.
					ActiveAndroid.beginTransaction();
					// The arguments are the code, a symbol read from a string resource, and a
					// rate. EUR is the row with rate 1.0, so the other values share its scale. A
					// new currency must be entered on that same scale.
					new Currency("EUR", getResources().getString(R.string.eur_symbol), 1.0).save();
					new Currency("USD", getResources().getString(R.string.usd_symbol), 1.3305).save();
					new Currency("JPY", getResources().getString(R.string.jpy_symbol), 129.21).save();
					new Currency("BGN", getResources().getString(R.string.bgn_symbol), 1.9558).save();
					new Currency("CZK", getResources().getString(R.string.czk_symbol), 25.978).save();
					new Currency("DKK", getResources().getString(R.string.dkk_symbol), 7.4571).save();
					new Currency("GBP", getResources().getString(R.string.gbp_symbol), 0.85955).save();
					new Currency("HUF", getResources().getString(R.string.huf_symbol), 299.52).save();
					new Currency("LTL", getResources().getString(R.string.ltl_symbol), 3.4528).save();
					new Currency("LVL", getResources().getString(R.string.lvl_symbol), 0.7025).save();
					new Currency("PLN", getResources().getString(R.string.pln_symbol), 4.217).save();
					new Currency("RON", getResources().getString(R.string.ron_symbol), 4.433).save();
					new Currency("SEK", getResources().getString(R.string.sek_symbol), 8.7261).save();
					new Currency("CHF", getResources().getString(R.string.chf_symbol), 1.2321).save();
					new Currency("NOK", getResources().getString(R.string.nok_symbol), 7.8995).save();
					new Currency("HRK", getResources().getString(R.string.hrk_symbol), 7.4975).save();
					new Currency("RUB", getResources().getString(R.string.rub_symbol), 43.948).save();
					new Currency("TRY", getResources().getString(R.string.try_symbol), 2.5713).save();
					new Currency("AUD", getResources().getString(R.string.aud_symbol), 1.4878).save();
					new Currency("BRL", getResources().getString(R.string.brl_symbol), 3.0641).save();
					new Currency("CAD", getResources().getString(R.string.cad_symbol), 1.3868).save();
					new Currency("CNY", getResources().getString(R.string.cny_symbol), 8.1416).save();
					new Currency("HKD", getResources().getString(R.string.hkd_symbol), 10.3197).save();
					new Currency("IDR", getResources().getString(R.string.idr_symbol), 13683.68).save();
					new Currency("ILS", getResources().getString(R.string.ils_symbol), 4.7299).save();
					new Currency("INR", getResources().getString(R.string.inr_symbol), 81.496).save();
					new Currency("KRW", getResources().getString(R.string.krw_symbol), 1486.17).save();
					new Currency("MXN", getResources().getString(R.string.mxn_symbol), 16.8685).save();
					new Currency("MYR", getResources().getString(R.string.myr_symbol), 4.3301).save();
					new Currency("NZD", getResources().getString(R.string.nzd_symbol), 1.6826).save();
					new Currency("PHP", getResources().getString(R.string.php_symbol), 58.258).save();
					new Currency("SGD", getResources().getString(R.string.sgd_symbol), 1.6868).save();
					new Currency("THB", getResources().getString(R.string.thb_symbol), 41.831).save();
					new Currency("ZAR", getResources().getString(R.string.zar_symbol), 13.2109).save();
					ActiveAndroid.setTransactionSuccessful();
					ActiveAndroid.endTransaction();
					
					// Runs after the transaction ends, so the last-update value is stored only
					// once the currency rows have been committed. The file name and the key both
					// come from string resources, so anything reading them must use the same
					// resources.
					SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.preferences), MODE_PRIVATE).edit();
					// The value is a constant, not the current time, so every fresh install stores
					// the same number. It is written only when this seeding runs and is not
					// refreshed on later starts.
					editor.putLong(getResources().getString(R.string.preferences_lastupdate), 1375916881000L);
					// commit writes synchronously and returns whether it succeeded. Blocking is
					// harmless here because the task already runs off the main thread.
					editor.commit();
					return null;
				}
			}.execute();
		}
		List<Category> category = new Select().from(Category.class).execute();
		// As with currencies, any existing category skips the whole list.
		if (category == null || category.size() == 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Unlike the other tasks, these saves run without a transaction, so each row
					// is committed on its own.
					new Category("accomodations").save();
					new Category("food").save();
					new Category("goods").save();
					new Category("transports").save();
					new Category("other").save();
					return null;
				}
				
			}.execute();
		}
		// Only the name computerequipment is tested, and it stands for the group of four added
		// below. On a fresh install both this block and the one above start tasks, which gives
		// nine categories. Where the first five exist but computerequipment does not, only these
		// four are added. If computerequipment exists, none of the four is added, even when
		// another of them is missing.
		if(new Select().from(Category.class).where("name = ?", "computerequipment").execute().size() == 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// These are also separate commits. computerequipment is saved first, so it
					// exists as soon as this group starts to be written.
					new Category("computerequipment").save();
					new Category("officesupplies").save();
					new Category("entertainment").save();
					new Category("trainingeducation").save();
					return null;
				}
				
			}.execute();
		}
		// Filters by GOVERNMENTRATE_VERSION. A database holding only rows of an older version
		// counts as empty and gets the full list, while one with matching rows gets nothing.
		List<GovernmentRate> rates = new Select().from(GovernmentRate.class).where("version = ?", GOVERNMENTRATE_VERSION).execute();
		if (rates == null || rates.size() == 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// One transaction covers all 24 rate saves.
					ActiveAndroid.beginTransaction();
					// daily rate
					new GovernmentRate("Dagdiett med fravær fra og med 6 til og med 12 timer", 280d).save();
					new GovernmentRate("Dagdiett med fravær over 12 timer", 520d).save();
					new GovernmentRate("Døgndiett", 710d).save();
					new GovernmentRate("Nattillegg ved tjenestereiser i Norge", 430d).save();
					// deductions for covered meals
					new GovernmentRate("Dekket frokost ved overnatting", -142d).save();
					new GovernmentRate("Dekket lunsj ved overnatting", -213d).save();
					new GovernmentRate("Dekket middag ved overnatting", -355d).save();
					new GovernmentRate("Dekket frokost (6-12 timers reise)", -56d).save();
					new GovernmentRate("Dekket frokost (reise over 12 timer)", -104d).save();
					new GovernmentRate("Dekket lunsj (6-12 timers reise)", -84d).save();
					new GovernmentRate("Dekket lunsj (reise over 12 timer)", -156d).save();
					new GovernmentRate("Dekket middag (6-12 timers reise)", -140d).save();
					new GovernmentRate("Dekket middag (reise over 12 timer)", -260d).save();
					// mileage rate
					new GovernmentRate("Bilgodtgjørelse t.o.m. 10 000 km", 4.10d).save();
					new GovernmentRate("Bilgodtgjørelse over 10 000 km", 3.45d).save();
					new GovernmentRate("Bilgodtgjørelse El-bil", 4.20d).save();
					new GovernmentRate("Tilhengertillegg", 1.0d).save();
					new GovernmentRate("Kjøring på skogs- og anleggsveg", 1.0d).save();
					new GovernmentRate("Passasjertillegg", 1.0d).save();
					new GovernmentRate("Motorsykkel over 125 ccm", 2.95d).save();
					new GovernmentRate("Moped, motorsykkel tom. 125 ccm", 2.0d).save();
					new GovernmentRate("Snøscooter og ATV", 7.5d).save();
					new GovernmentRate("Båt med motor", 7.5d).save();
					new GovernmentRate("Andre motoriserte fremkomstmidler", 2.0d).save();
					
					// Marks success just before ending the transaction. Without this call,
					// endTransaction would not commit the saves.
					ActiveAndroid.setTransactionSuccessful();
					ActiveAndroid.endTransaction();
					return null;
				}
			}.execute();
		}
		// Filters on ABROAD_VERSION in the same way. With no row of this version, the whole
		// country list below is inserted, even if rows of an older version remain.
		List<Abroad> abroad = new Select().from(Abroad.class).where("version = ?",ABROAD_VERSION).execute();
		if (abroad == null || abroad.size() == 0) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// All country rows go into a single transaction.
					ActiveAndroid.beginTransaction();
					// The arguments are a region name, a place name, and two values parsed from
					// strings with Double.valueOf. The first value is 0 in every row here; only
					// the second varies. A city that needs its own amount gets a separate row,
					// named after its country with a dash.
					new Abroad("Europa", "Albania", Double.valueOf("0"), Double.valueOf("390")).save();
					new Abroad("Europa", "Belgia", Double.valueOf("0"), Double.valueOf("900")).save();
					new Abroad("Europa", "Bosnia og Herzegovina", Double.valueOf("0"), Double.valueOf("430")).save();
					new Abroad("Europa", "Bulgaria", Double.valueOf("0"), Double.valueOf("420")).save();
					new Abroad("Europa", "Danmark", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Europa", "Danmark - København", Double.valueOf("0"), Double.valueOf("930")).save();
					new Abroad("Europa", "Estland", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Europa", "Finland", Double.valueOf("0"), Double.valueOf("760")).save();
					new Abroad("Europa", "Frankrike", Double.valueOf("0"), Double.valueOf("780")).save();
					new Abroad("Europa", "Frankrike - Paris", Double.valueOf("0"), Double.valueOf("900")).save();
					new Abroad("Europa", "Hellas", Double.valueOf("0"), Double.valueOf("630")).save();
					new Abroad("Europa", "Hviterussland", Double.valueOf("0"), Double.valueOf("400")).save();
					new Abroad("Europa", "Irland", Double.valueOf("0"), Double.valueOf("850")).save();
					new Abroad("Europa", "Island", Double.valueOf("0"), Double.valueOf("850")).save();
					new Abroad("Europa", "Italia", Double.valueOf("0"), Double.valueOf("900")).save();
					new Abroad("Europa", "Kosovo", Double.valueOf("0"), Double.valueOf("360")).save();
					new Abroad("Europa", "Kroatia", Double.valueOf("0"), Double.valueOf("840")).save();
					new Abroad("Europa", "Kypros", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Europa", "Latvia", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Europa", "Liechtenstein", Double.valueOf("0"), Double.valueOf("1200")).save();
					new Abroad("Europa", "Litauen", Double.valueOf("0"), Double.valueOf("490")).save();
					new Abroad("Europa", "Luxembourg", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Europa", "Makedonia", Double.valueOf("0"), Double.valueOf("540")).save();
					new Abroad("Europa", "Malta", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Europa", "Moldova", Double.valueOf("0"), Double.valueOf("380")).save();
					new Abroad("Europa", "Monaco", Double.valueOf("0"), Double.valueOf("1100")).save();
					new Abroad("Europa", "Montenegro", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Europa", "Nederland", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Europa", "Polen", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Europa", "Portugal", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Europa", "Romania", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Europa", "Russland", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Europa", "Russland - Moskva", Double.valueOf("0"), Double.valueOf("980")).save();
					new Abroad("Europa", "Russland - St Petersburg", Double.valueOf("0"), Double.valueOf("810")).save();
					new Abroad("Europa", "Serbia", Double.valueOf("0"), Double.valueOf("630")).save();
					new Abroad("Europa", "Slovakia", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Europa", "Slovenia", Double.valueOf("0"), Double.valueOf("510")).save();
					new Abroad("Europa", "Spania", Double.valueOf("0"), Double.valueOf("880")).save();
					new Abroad("Europa", "Storbritannia", Double.valueOf("0"), Double.valueOf("680")).save();
					new Abroad("Europa", "Storbritannia - London", Double.valueOf("0"), Double.valueOf("1100")).save();
					new Abroad("Europa", "Sveits", Double.valueOf("0"), Double.valueOf("1050")).save();
					new Abroad("Europa", "Sveits - Geneve", Double.valueOf("0"), Double.valueOf("1050")).save();
					new Abroad("Europa", "Sveits - Zurich", Double.valueOf("0"), Double.valueOf("1200")).save();
					new Abroad("Europa", "Sverige", Double.valueOf("0"), Double.valueOf("750")).save();
					new Abroad("Europa", "Tsjekkiske republikk", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Europa", "Tyskland", Double.valueOf("0"), Double.valueOf("750")).save();
					new Abroad("Europa", "Tyskland - Berlin", Double.valueOf("0"), Double.valueOf("900")).save();
					new Abroad("Europa", "Ukraina", Double.valueOf("0"), Double.valueOf("530")).save();
					new Abroad("Europa", "Ungarn", Double.valueOf("0"), Double.valueOf("640")).save();
					new Abroad("Europa", "Østerrike", Double.valueOf("0"), Double.valueOf("760")).save();
					new Abroad("Europa", "Østerrike - Wien", Double.valueOf("0"), Double.valueOf("900")).save();

					// The region string is written out on each row and nothing here normalizes it.
					// A new entry must copy the exact spelling its group uses, for example Afrika.
					new Abroad("Afrika", "Algerie", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Afrika", "Angola", Double.valueOf("0"), Double.valueOf("1270")).save();
					new Abroad("Afrika", "Benin", Double.valueOf("0"), Double.valueOf("490")).save();
					new Abroad("Afrika", "Botswana", Double.valueOf("0"), Double.valueOf("450")).save();
					new Abroad("Afrika", "Burundi", Double.valueOf("0"), Double.valueOf("460")).save();
					new Abroad("Afrika", "Egypt", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Afrika", "Elfenbenskysten", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Afrika", "Eritrea", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Afrika", "Etiopia", Double.valueOf("0"), Double.valueOf("450")).save();
					new Abroad("Afrika", "Ghana", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Afrika", "Kamerun", Double.valueOf("0"), Double.valueOf("560")).save();
					new Abroad("Afrika", "Kenya", Double.valueOf("0"), Double.valueOf("580")).save();
					new Abroad("Afrika", "Lesotho", Double.valueOf("0"), Double.valueOf("350")).save();
					new Abroad("Afrika", "Madagaskar", Double.valueOf("0"), Double.valueOf("350")).save();
					new Abroad("Afrika", "Malawi", Double.valueOf("0"), Double.valueOf("360")).save();
					new Abroad("Afrika", "Marokko", Double.valueOf("0"), Double.valueOf("670")).save();
					new Abroad("Afrika", "Mauritius", Double.valueOf("0"), Double.valueOf("480")).save();
					new Abroad("Afrika", "Mosambik", Double.valueOf("0"), Double.valueOf("690")).save();
					new Abroad("Afrika", "Namibia", Double.valueOf("0"), Double.valueOf("360")).save();
					new Abroad("Afrika", "Nigeria", Double.valueOf("0"), Double.valueOf("980")).save();
					new Abroad("Afrika", "Seychellene", Double.valueOf("0"), Double.valueOf("810")).save();
					new Abroad("Afrika", "Sudan", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Afrika", "Swaziland", Double.valueOf("0"), Double.valueOf("350")).save();
					new Abroad("Afrika", "Sør-Afrika", Double.valueOf("0"), Double.valueOf("540")).save();
					new Abroad("Afrika", "Sør-Sudan", Double.valueOf("0"), Double.valueOf("580")).save();
					new Abroad("Afrika", "Tanzania", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Afrika", "Togo", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Afrika", "Zambia", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Afrika", "Zimbabwe", Double.valueOf("0"), Double.valueOf("590")).save();
					new Abroad("Afrika", "Øvrige Afrika", Double.valueOf("0"), Double.valueOf("580")).save();

					new Abroad("Amerika", "Argentina", Double.valueOf("0"), Double.valueOf("520")).save();
					new Abroad("Amerika", "Bahamas", Double.valueOf("0"), Double.valueOf("940")).save();
					new Abroad("Amerika", "Barbados", Double.valueOf("0"), Double.valueOf("860")).save();
					new Abroad("Amerika", "Bolivia", Double.valueOf("0"), Double.valueOf("340")).save();
					new Abroad("Amerika", "Brasil", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Amerika", "Brasil - Rio", Double.valueOf("0"), Double.valueOf("820")).save();
					new Abroad("Amerika", "Canada", Double.valueOf("0"), Double.valueOf("930")).save();
					new Abroad("Amerika", "Chile", Double.valueOf("0"), Double.valueOf("720")).save();
					new Abroad("Amerika", "Colombia", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Amerika", "Costa Rica", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Amerika", "Cuba", Double.valueOf("0"), Double.valueOf("560")).save();
					new Abroad("Amerika", "El Salvador", Double.valueOf("0"), Double.valueOf("440")).save();
					new Abroad("Amerika", "Guatemala", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Amerika", "Guyana", Double.valueOf("0"), Double.valueOf("560")).save();
					new Abroad("Amerika", "Honduras", Double.valueOf("0"), Double.valueOf("400")).save();
					new Abroad("Amerika", "Jamaica", Double.valueOf("0"), Double.valueOf("610")).save();
					new Abroad("Amerika", "Mexico", Double.valueOf("0"), Double.valueOf("680")).save();
					new Abroad("Amerika", "Nicaragua", Double.valueOf("0"), Double.valueOf("460")).save();
					new Abroad("Amerika", "Panama", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Amerika", "Paraguay", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Amerika", "Peru", Double.valueOf("0"), Double.valueOf("750")).save();
					new Abroad("Amerika", "Puerto Rico", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Amerika", "Surinam", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Amerika", "Uruguay", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Amerika", "USA", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Amerika", "USA - New York", Double.valueOf("0"), Double.valueOf("950")).save();
					new Abroad("Amerika", "USA - San Francisco", Double.valueOf("0"), Double.valueOf("1000")).save();
					new Abroad("Amerika", "USA - Washington DC", Double.valueOf("0"), Double.valueOf("1000")).save();
					new Abroad("Amerika", "Venezuela", Double.valueOf("0"), Double.valueOf("1600")).save();
					new Abroad("Amerika", "Øvrige Amerika", Double.valueOf("0"), Double.valueOf("710")).save();

					new Abroad("Asia", "Afghanistan", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Asia", "Armenia", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Asia", "Aserbajdsjan", Double.valueOf("0"), Double.valueOf("750")).save();
					new Abroad("Asia", "Bahrain", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Asia", "Bangladesh", Double.valueOf("0"), Double.valueOf("530")).save();
					new Abroad("Asia", "Brunei", Double.valueOf("0"), Double.valueOf("400")).save();
					new Abroad("Asia", "Filippinene", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Asia", "Forente arabiske emirater", Double.valueOf("0"), Double.valueOf("1000")).save();
					new Abroad("Asia", "Georgia", Double.valueOf("0"), Double.valueOf("570")).save();
					new Abroad("Asia", "India", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Asia", "Indonesia", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Asia", "Iran", Double.valueOf("0"), Double.valueOf("750")).save();
					new Abroad("Asia", "Israel", Double.valueOf("0"), Double.valueOf("900")).save();
					new Abroad("Asia", "Japan", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Asia", "Jemen", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Asia", "Jordan", Double.valueOf("0"), Double.valueOf("1150")).save();
					new Abroad("Asia", "Kambodsja", Double.valueOf("0"), Double.valueOf("670")).save();
					new Abroad("Asia", "Kasakhstan", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Asia", "Kina", Double.valueOf("0"), Double.valueOf("730")).save();
					new Abroad("Asia", "Kina - Hong Kong", Double.valueOf("0"), Double.valueOf("1000")).save();
					new Abroad("Asia", "Kina - Shanghai", Double.valueOf("0"), Double.valueOf("870")).save();
					new Abroad("Asia", "Kuwait", Double.valueOf("0"), Double.valueOf("730")).save();
					new Abroad("Asia", "Laos", Double.valueOf("0"), Double.valueOf("500")).save();
					new Abroad("Asia", "Libanon", Double.valueOf("0"), Double.valueOf("890")).save();
					new Abroad("Asia", "Malaysia", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Asia", "Maldivene", Double.valueOf("0"), Double.valueOf("660")).save();
					new Abroad("Asia", "Myanmar (Burma)", Double.valueOf("0"), Double.valueOf("690")).save();
					new Abroad("Asia", "Nord-Korea", Double.valueOf("0"), Double.valueOf("450")).save();
					new Abroad("Asia", "Oman", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Asia", "Pakistan", Double.valueOf("0"), Double.valueOf("400")).save();
					new Abroad("Asia", "Palestina", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Asia", "Qatar", Double.valueOf("0"), Double.valueOf("730")).save();
					new Abroad("Asia", "Saudi-Arabia", Double.valueOf("0"), Double.valueOf("890")).save();
					new Abroad("Asia", "Singapore", Double.valueOf("0"), Double.valueOf("800")).save();
					new Abroad("Asia", "Sri lanka", Double.valueOf("0"), Double.valueOf("410")).save();
					new Abroad("Asia", "Sør-Korea", Double.valueOf("0"), Double.valueOf("1100")).save();
					new Abroad("Asia", "Taiwan", Double.valueOf("0"), Double.valueOf("600")).save();
					new Abroad("Asia", "Thailand", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Asia", "Tyrkia", Double.valueOf("0"), Double.valueOf("520")).save();
					new Abroad("Asia", "Tyrkia - Istanbul", Double.valueOf("0"), Double.valueOf("650")).save();
					new Abroad("Asia", "Uzbekistan", Double.valueOf("0"), Double.valueOf("400")).save();
					new Abroad("Asia", "Vietnam", Double.valueOf("0"), Double.valueOf("550")).save();
					new Abroad("Asia", "Øst Timor", Double.valueOf("0"), Double.valueOf("510")).save();
					new Abroad("Asia", "Øvrige Asia", Double.valueOf("0"), Double.valueOf("690")).save();

					new Abroad("Australia og Oceania", "Australia", Double.valueOf("0"), Double.valueOf("950")).save();
					new Abroad("Australia og Oceania", "New Zealand", Double.valueOf("0"), Double.valueOf("700")).save();
					new Abroad("Australia og Oceania", "Papua Ny-Guinea", Double.valueOf("0"), Double.valueOf("630")).save();
					new Abroad("Australia og Oceania", "Øvrige Australia / Oceania", Double.valueOf("0"), Double.valueOf("740")).save();
					// The country rows become durable together only here, after the last Oceania
					// row has been saved.
					ActiveAndroid.setTransactionSuccessful();
					ActiveAndroid.endTransaction();
					// Returning null is what the Void result type requires. onPostExecute is not
					// overridden, so nothing runs on the main thread afterwards.
					return null;
				}
			}.execute();
		}
	}
}
