/*
 * Downloads exchange rates as XML from a URL held in string resources and copies each rate onto
 * the matching Currency row in the database. fetch starts the request without blocking; its
 * success handler parses and saves, and one of the two listener callbacks reports the outcome. A
 * fetch counts as successful when at least one rate was parsed, and only then is the fetch time
 * written to preferences.
 */
package no.melnebex.expenses.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.activeandroid.query.Select;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import no.melnebex.expenses.R;
import no.melnebex.expenses.model.Currency;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CurrencyFetcher {

	private Context context;
	private CurrencyFetcherListener listener;
	private SharedPreferences prefs;
	
	public CurrencyFetcher(Context context, CurrencyFetcherListener listener)
	{
		this.context = context;
		this.listener = listener;
		prefs = context.getSharedPreferences(context.getResources().getString(R.string.preferences), Context.MODE_PRIVATE);
	}
	
	public void fetch()
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(context.getResources().getString(R.string.currency_api_url), new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String data) {
				parseAndSaveCurrencies(data);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				listener.OnCurrencyFetchError();
			}
		});
	}
	
	private void parseAndSaveCurrencies(String data)
	{
		// Parse XML currency data
		ArrayList<Currency> currencies = new ArrayList<Currency>();
		
		XmlPullParser parser;
		try 
		{
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parser = parserFactory.newPullParser();
			parser.setInput(new StringReader(data));
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					// Only Cube start tags with two or more attributes carry a rate. The first
					// attribute is read as the name and the second as the rate, by position and
					// not by attribute name.
					if(parser.getName().equalsIgnoreCase("Cube"))
					{
						if(parser.getAttributeCount()>1)
						{
							Currency currency = new Currency();
							currency.name = parser.getAttributeValue(0);
							currency.rate = Double.parseDouble(parser.getAttributeValue(1));
							currencies.add(currency);
						}
					}
				}
				 eventType = parser.next();
			}
		} 
		catch (XmlPullParserException e) 
		{
			// After a parse error, the rates read before it are still applied below.
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Update rates for currencies which is in our database
		for (Currency currency : currencies)
		{
			// Names that are not already in the table are skipped, so fetching never adds
			// currencies.
			Currency c = new Select().from(Currency.class).where("name = ?", currency.name).executeSingle();
		
			if (c != null)
			{
				c.rate = currency.rate;
				c.save();				
			}
		}
		
		// Save date of fetch
		if (currencies.size() > 0)
		{
			SharedPreferences.Editor e = prefs.edit();
			e.putLong(context.getResources().getString(R.string.preferences_lastupdate), System.currentTimeMillis());
			e.commit();
	
			listener.OnCurrencyFetched();
		}
		else
		{
			// Reached when the HTTP request succeeded but no rates were parsed, so the listener
			// gets the same error as for a network failure.
			listener.OnCurrencyFetchError();
		}
	}
	
	public interface CurrencyFetcherListener
	{
		public void OnCurrencyFetched();
		public void OnCurrencyFetchError();
	}
	
}
