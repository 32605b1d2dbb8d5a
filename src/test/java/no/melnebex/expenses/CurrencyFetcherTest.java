/*
 * Runs CurrencyFetcher against a local HTTP server. serve starts the server with the current
 * answer, pointedAt makes the fetcher read that server's URL, and fetch waits until one of the two
 * listener callbacks has counted the outcome.
 */
package no.melnebex.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.activeandroid.query.Select;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import no.melnebex.expenses.model.Currency;
import no.melnebex.expenses.tasks.CurrencyFetcher;

import org.junit.After;
import org.junit.Test;

/** Runs the fetch against a small server on this machine, which the URL setting points at. */
public class CurrencyFetcherTest extends AppTestCase implements CurrencyFetcher.CurrencyFetcherListener {

	/**
	 * A feed with two codes the table already holds and one, XYZ, that it lacks.
	 */
	private static final String RATES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">"
			+ "<Cube><Cube time=\"2026-12-16\">"
			+ "<Cube currency=\"USD\" rate=\"1.1\"/><Cube currency=\"NOK\" rate=\"11.5\"/><Cube currency=\"XYZ\" rate=\"2\"/>"
			+ "</Cube></Cube></gesmes:Envelope>";

	private HttpServer server;
	private String answer;
	/**
	 * Counted by the callbacks below; fetch compares their sum before and after to know that a
	 * result arrived.
	 */
	private int fetched;
	private int errors;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rates.xml", exchange -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// An empty body is sent with length -1, which means no body at all.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/rates.xml";
	}

	/** A context whose currency_api_url setting answers the given address. */
	private Context pointedAt(final String url) {
		final Resources base = context.getResources();
		// Only getString for currency_api_url is overridden; every other lookup goes to the real
		// resources.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.currency_api_url ? url : base.getString(id);
			}
		};
		return new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	private void fetch(String url) throws InterruptedException {
		int calls = fetched + errors;
		new CurrencyFetcher(pointedAt(url), this).fetch();
		// Polls up to 300 times at 20 ms, about six seconds, running the main looper each time so
		// results posted back reach the callbacks.
		for (int i = 0; i < 300 && fetched + errors == calls; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	private static int currencyCount() {
		return new Select().from(Currency.class).execute().size();
	}

	@Test
	public void fetchUpdatesStoredRatesAndTheLastUpdateTime() throws Exception {
		answer = RATES;
		// prepareApp marks the rates as fresh; resetting the time to 0 lets the final check prove
		// that the fetch wrote a new time.
		prefs().edit().putLong(string(R.string.preferences_lastupdate), 0).commit();
		long before = System.currentTimeMillis();

		fetch(serve());

		assertEquals(1, fetched);
		assertEquals(0, errors);
		assertEquals(1.1, Utils.getInstance(context).getCurrencyRateFor("USD"), 1e-9);
		assertEquals(11.5, Utils.getInstance(context).getCurrencyRateFor("NOK"), 1e-9);
		// JPY is not in the feed, so it keeps its seeded rate.
		assertEquals(129.21, Utils.getInstance(context).getCurrencyRateFor("JPY"), 1e-9);
		// There are still 34 rows, so the unknown XYZ was not added.
		assertEquals(34, currencyCount());
		assertTrue(prefs().getLong(string(R.string.preferences_lastupdate), 0) >= before);
	}

	@Test
	public void emptyOrUnreadableAnswersAndRefusedConnectionsAreErrors() throws Exception {
		answer = "";
		String url = serve();
		fetch(url);
		assertEquals(1, errors);
		answer = "this is not xml";
		fetch(url);
		assertEquals(2, errors);

		int closedPort;
		// Binding and then closing a socket leaves a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		errors = 0;
		fetch("http://127.0.0.1:" + closedPort + "/rates.xml");
		assertEquals(1, errors);
		assertEquals(0, fetched);
		// After all these failures, NOK keeps its seeded rate.
		assertEquals(7.8995, Utils.getInstance(context).getCurrencyRateFor("NOK"), 1e-9);
	}

	@Override
	public void OnCurrencyFetched() {
		fetched++;
	}

	@Override
	public void OnCurrencyFetchError() {
		errors++;
	}
}
