/*
 * Robolectric tests of the news page, the news download over HTTP, and the search page. serve
 * starts a local HttpServer on port 18765 that answers /news with a prepared body, and record
 * builds the entries that body carries. Each test that serves stops its server in finally, because
 * the fixed port must be free again for the next test, where the connection-error check expects
 * nothing to be listening. titled finds items by title, so the tests can wait for status items
 * whose skipLayout turns false.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

	/**
	 * Returns the first item on the current screen with the given title, and throws AssertionError
	 * naming the title when there is none.
	 */
	static MenuItem titled(String title) {
		for (Object o : App.screen().items) {
			MenuItem it = (MenuItem) o;
			if (title.equals(it.title)) return it;
		}
		throw new AssertionError("no item titled " + title);
	}

	/** J24: the news page lists categories and items; a tap opens one, Back goes up a level. */
	@Test
	public void newsListOpensCategoriesAndItems() {
		App.start();
		App.follow("News", 6);
		assertFalse(titled("news_update").skipLayout);
		assertEquals("Updated 15.12.2026", titled("news_update").text);
		App.item("Road works");
		App.item("The bridge is closed");
		App.item("Write to the town");
		// Town opens a category on the same page 6; the page id stays the same and only the
		// listing changes.
		App.follow("Town", 6);
		assertEquals("Town", titled("news_title").text);
		App.follow("10.12.2026", 6);
		assertEquals("Concert", titled("news_title").text);
		App.item("Tonight at eight");
		MenuItem book = App.item("Book a seat");
		assertEquals(-10, book.kind);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(6);
		// One Back restores the category listing with its date entry; a second Back restores the
		// top level.
		App.waitFor("category again", () -> App.has("10.12.2026") && "Town".equals(titled("news_title").text));
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(6);
		App.waitFor("top level again", () -> App.has("16.12.2026"));
	}

	static HttpServer serve(byte[] body) throws Exception {
		// Binds localhost:18765 with the default backlog (0); every request to /news gets status
		// 200 and exactly body.length bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
		server.createContext("/news", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			// Closing the response stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static byte[] record(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The length is written as a big-endian short and counts UTF-8 bytes, not characters, so
		// "ö" adds two; each byte is then XORed with 0xAA.
		byte[] utf = text.getBytes("UTF-8");
		out.writeShort(utf.length);
		for (byte b : utf) out.writeByte(b ^ 0xAA);
		return bytes.toByteArray();
	}

	/** J25: the download item fetches the news, stores it and lists it. */
	@Test
	public void downloadStoresAndShowsTheNews() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body starts with "OK" and then holds one record whose fields are split by "~"; the
		// wait pairs its seventh field, the date, with its eighth, the title.
		body.write("OK".getBytes());
		body.write(record("ii~main~en~~20200101~20991231~17.12.2026~Fresh news~From the server."));
		HttpServer server = serve(body.toByteArray());
		try {
			App.start();
			App.follow("News", 6);
			App.tap(App.item("Download news"));
			App.waitFor("downloaded news", () -> App.has("17.12.2026|Fresh news"));
			// The downloaded news replaces the earlier listing, so the 16.12.2026 entry is gone,
			// and the data is stored in the _sys_news record.
			assertFalse(App.has("16.12.2026"));
			assertTrue(MidletApp.loadRecord("_sys_news").length > 0);
		} finally {
			server.stop(0);
		}
	}

	/** J25: without a server the connection error shows; an unknown answer is a data error. */
	@Test
	public void failedDownloadsShowTheirError() throws Exception {
		App.start();
		App.follow("News", 6);
		// No server is listening yet, so the first download fails to connect; "HELLO", which lacks
		// the leading "OK", then counts as a data error.
		App.tap(App.item("Download news"));
		App.waitFor("connection error", () -> !titled("news_dl_err_con").skipLayout);
		HttpServer server = serve("HELLO".getBytes());
		try {
			App.tap(App.item("Download news"));
			App.waitFor("data error", () -> !titled("news_dl_err_dat").skipLayout);
		} finally {
			server.stop(0);
		}
	}

	/** J29: the search lists the pages that match the answer; a result opens its page. */
	@Test
	public void searchListsMatchingPages() {
		App.start();
		App.follow("Search", 7);
		App.tap(App.item("Search"));
		// pendingIndex -1 marks the search as finished, so the absence of "Noodle Bar" is checked
		// against the final list.
		App.waitFor("a result shown", () -> App.has("Pizza Roma") && App.screen().pendingIndex == -1);
		assertFalse(App.has("Noodle Bar"));
		App.follow("Pizza Roma", 10);
	}

	/** Rules: a broken news record shows the not-found text. */
	@Test
	public void brokenNewsRecord() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("OK".getBytes());
		// A record with only three fields leads to the not-found text.
		body.write(record("ii~main~en"));
		HttpServer server = serve(body.toByteArray());
		try {
			App.start();
			App.follow("News", 6);
			App.tap(App.item("Download news"));
			App.waitFor("not found", () -> !titled("news_notfound").skipLayout);
		} finally {
			server.stop(0);
		}
	}

	/** Rules: a search without a match says so; a query under three letters shows the error. */
	@Test
	public void searchWithoutResult() {
		App.start();
		App.follow("Search", 7);
		MenuItem query = App.item("pizza");
		// Writing the query item's text directly replaces typing into it.
		query.text = "sushi";
		App.tap(App.item("Search"));
		App.waitFor("no result", () -> !titled("noresult").skipLayout);
		assertEquals("Nothing found", titled("noresult").text);
		query.text = "pi";
		App.tap(App.item("Search"));
		App.waitFor("error", () -> !titled("error").skipLayout);
		assertEquals("Type three letters or more", titled("error").text);

		// An empty rule after the last one stops the search, and the page still takes input.
		query.text = "pizza";
		App.item("Search").caption += ";";
		App.tap(App.item("Search"));
		App.pause(300);
		App.key(KeyEvent.KEYCODE_BACK);
		App.waitForPage(0);
	}
}
