package com.torvozo.risknetlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLoaderTest {
	Application app;
	HttpServer server;
	String base;
	/**
	 * Set by the test thread and read by the server's handler threads, like the collections and
	 * counters below.
	 */
	volatile String pluginText;
	volatile int configCode = 200;
	final List<String> posted = new CopyOnWriteArrayList<>();
	final AtomicInteger requests = new AtomicInteger();
	final AtomicInteger ready = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base uses the one bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			boolean config = exchange.getRequestURI().getPath().equals("/config");
			if (config) {
				posted.add(RemoteConfigLoader.readStream(exchange.getRequestBody()));
			}
			// main_action comes back as JSON null; the first test shows this leaves a stored
			// main_action as it was.
			byte[] body = (config ? "{\"next_interval\":120,\"main_pack\":\"com.example.vipapp\",\"main_action\":null}" : pluginText).getBytes("UTF-8");
			// Only /config takes configCode; the bootstrap text is always answered with 200.
			exchange.sendResponseHeaders(config ? configCode : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// two bootstrap addresses on this server, and none of the built-in ones
		RemoteConfigLoader.setStringPref(app, "cfg1", base + "/plugin.txt");
		RemoteConfigLoader.setStringPref(app, "cfg2", base + "/plugin.txt");
		RemoteConfigLoader.setStringPref(app, "cfg3", "");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void fetch() throws InterruptedException {
		RemoteConfigLoader loader = new RemoteConfigLoader(app, new ConfigListener() {
			@Override
			public String getType() {
				return "vip";
			}

			@Override
			public void onConfigReady() {
				ready.incrementAndGet();
			}
		}, "com.example.main", "com.example.main.OPEN");
		// The constructor returns before its threads finish, so each is joined for up to 10
		// seconds before the prefs are checked.
		for (Thread t : loader.threads) {
			if (t != null) {
				t.join(10000);
			}
		}
	}

	void assertNothingSaved() {
		assertEquals(0, ready.get());
		assertNull(RemoteConfigLoader.getStringPref(app, "main_pack", null));
		assertEquals(0, RemoteConfigLoader.getIntPref(app, "next_interval", 0));
		assertEquals(0, RemoteConfigLoader.getLongPref(app, "KEY_LAST_GET_CONFIG", 0L));
	}

	@Test
	public void aWholeFetchSavesTheServersConfigurationAndCallsTheListenerOnce() throws Exception {
		pluginText = "cfgprefix=" + base + "\ncfg4=" + base + "/more.txt\n";
		RemoteConfigLoader.setStringPref(app, "main_action", "com.example.KEEP");
		fetch();

		// cfg1 and cfg2 both lead here, yet a successful answer stops after one POST.
		assertEquals(1, posted.size());
		JSONObject data = new JSONObject(posted.get(0));
		assertEquals(app.getPackageName(), data.getString("pg"));
		assertEquals("vip", data.getString("type"));
		assertEquals(120, RemoteConfigLoader.getIntPref(app, "next_interval", 0));
		assertEquals("com.example.vipapp", RemoteConfigLoader.getStringPref(app, "main_pack", null));
		assertEquals("com.example.KEEP", RemoteConfigLoader.getStringPref(app, "main_action", null));
		assertEquals(base + "/more.txt", RemoteConfigLoader.getStringPref(app, "cfg4", null));
		assertTrue(RemoteConfigLoader.getLongPref(app, "KEY_LAST_GET_CONFIG", 0L) > 0);
		assertEquals(1, ready.get());
		// the built-in bootstrap addresses, which tell where device data goes, are fetched over TLS
		for (String url : RemoteConfigLoader.urls) {
			assertTrue(url, url.startsWith("https://"));
		}
	}

	@Test
	public void withinNextIntervalOfTheLastFetchNoRequestIsSent() throws Exception {
		// A fetch recorded just now counts as recent, so nothing is requested, not even the
		// bootstrap text.
		RemoteConfigLoader.setLongPref(app, "KEY_LAST_GET_CONFIG", System.currentTimeMillis());
		fetch();
		assertEquals(0, requests.get());
		assertEquals(0, ready.get());
	}

	@Test
	public void noPrefixOrAFailedConfigAnswerSavesNothing() throws Exception {
		pluginText = "cfg4=" + base + "/more.txt\n";
		fetch();
		assertTrue(posted.isEmpty());
		assertNull(RemoteConfigLoader.getStringPref(app, "cfg4", null));
		assertNothingSaved();

		pluginText = "cfgprefix=" + base + "\n";
		configCode = 500;
		fetch();
		// A 500 answer moves on to the next bootstrap address, so cfg1 and cfg2 each post once;
		// the first fetch posted nothing.
		assertEquals(2, posted.size());
		assertNothingSaved();
	}
}
