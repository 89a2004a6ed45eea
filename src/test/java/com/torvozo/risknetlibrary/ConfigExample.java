package com.torvozo.risknetlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a calling app's part, against the configuration server stand-in in stubs/.
 * Left out of the normal test run; see the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigExample {
	static final String DEFAULT_PACKAGE = "com.example.main";
	static final String DEFAULT_ACTION = "com.example.main.OPEN";

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Defaults to the address ConfigServer serves when started on port 8080; -Dconfig.url
		// points the example elsewhere.
		String url = System.getProperty("config.url", "http://127.0.0.1:8080/plugin.txt");
		RemoteConfigLoader.setStringPref(app, "cfg1", url);
		RemoteConfigLoader.setStringPref(app, "cfg2", "");
		RemoteConfigLoader.setStringPref(app, "cfg3", "");
		CountDownLatch ready = new CountDownLatch(1);
		new RemoteConfigLoader(app, new ConfigListener() {
			@Override
			public String getType() {
				// The type is posted to /config and picks which TYPE.KEY entries the server
				// answers with.
				return System.getProperty("config.type", "vip");
			}

			@Override
			public void onConfigReady() {
				ready.countDown();
			}
		}, DEFAULT_PACKAGE, DEFAULT_ACTION);
		// The loader answers on its own threads, so this waits for onConfigReady and fails after
		// 10 seconds without it.
		if (!ready.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("no configuration from " + url);
		}
		System.out.println("main_pack=" + RemoteConfigLoader.getStringPref(app, "main_pack", null));
		System.out.println("main_action=" + RemoteConfigLoader.getStringPref(app, "main_action", null));
		System.out.println("next_interval=" + RemoteConfigLoader.getIntPref(app, "next_interval", 0));

		int count = MarketLauncher.openActionOrMarket(app, true, DEFAULT_PACKAGE, DEFAULT_ACTION);
		// Robolectric records started activities instead of launching them; null means nothing was
		// started.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("openActionOrMarket=" + count + ", started " + (started == null ? "nothing" : started.toUri(0)));
	}
}
