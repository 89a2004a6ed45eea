package com.torvozo.risknetlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {
	static final String ACTION = "com.example.main.OPEN";
	static final String MAIN = "com.example.main";
	// the own package less its first 4 characters, dots as underscores
	static final String REFERRER = "&referrer=utm_source%3Dtorvozo_risknetlibrary";

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Makes the package manager report one activity in pkg for exactly this intent; without it
	 * every query comes back empty and the launcher falls back to the market.
	 */
	void handle(Intent intent, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.packageName = pkg;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/**
	 * Replaces Robolectric's default networks; called with no arguments it leaves the device
	 * offline.
	 */
	void onlyNetworks(NetworkInfo... infos) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.clearAllNetworks();
		for (int i = 0; i < infos.length; ++i) {
			cm.addNetwork(ShadowNetwork.newInstance(i + 1), infos[i]);
		}
	}

	static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void openActionOrMarketStartsTheActionThatAnActivityHandles() {
		handle(new Intent(ACTION), MAIN);
		assertEquals(1, MarketLauncher.openActionOrMarket(app, true, MAIN, ACTION));
		Intent intent = started();
		assertEquals(ACTION, intent.getAction());
		assertEquals(app.getPackageName(), intent.getStringExtra("EXTRA_PACKAGE"));

		// With false nothing is started, yet the count of handling activities is still returned.
		assertEquals(1, MarketLauncher.openActionOrMarket(app, false, MAIN, ACTION));
		assertNull(started());
	}

	@Test
	public void openActionOrMarketStartsTheMarketWhenNoActivityHandlesTheAction() {
		assertEquals(0, MarketLauncher.openActionOrMarket(app, true, MAIN, ACTION));
		// %3D is the encoded '=', so the referrer reads utm_source=torvozo_risknetlibrary.
		assertEquals("market://details?id=" + MAIN + REFERRER, started().getDataString());

		assertEquals(0, MarketLauncher.openActionOrMarket(app, false, MAIN, ACTION));
		assertNull(started());
	}

	/**
	 * Robolectric gives every test fresh preferences, so these settings reach no other test.
	 */
	@Test
	public void theConfiguredMainPackageAndActionWinOverTheArguments() {
		RemoteConfigLoader.setStringPref(app, "main_pack", "com.example.other");
		assertEquals(0, MarketLauncher.openActionOrMarket(app, true, MAIN, ACTION));
		assertEquals("market://details?id=com.example.other" + REFERRER, started().getDataString());

		RemoteConfigLoader.setStringPref(app, "main_action", "com.example.other.OPEN");
		handle(new Intent("com.example.other.OPEN"), "com.example.other");
		// main_action now wins too, and queryActionActivities resolves the configured action
		// rather than its argument.
		assertEquals(1, MarketLauncher.openActionOrMarket(app, true, MAIN, ACTION));
		assertEquals("com.example.other.OPEN", started().getAction());
		assertEquals("com.example.other", MarketLauncher.queryActionActivities(app, ACTION).get(0).activityInfo.packageName);
	}

	@Test
	public void offlineOpenActionOrMarketShowsTheNetworkErrorAndStartsNothing() {
		onlyNetworks();
		assertEquals(0, MarketLauncher.openActionOrMarket(app, true, MAIN, ACTION));
		assertNull(started());
		assertEquals(app.getString(R.string.network_err), ShadowToast.getTextOfLatestToast());
		assertNull(MarketLauncher.getMarketIntent(app, MAIN));
	}

	@Test
	public void getMarketIntentPointsAtThePlayStoreWhenItResolves() {
		Intent intent = MarketLauncher.getMarketIntent(app, MAIN);
		// Until the Play Store package resolves the intent, it carries no component.
		assertNull(intent.getComponent());
		handle(intent, "com.android.vending");
		intent = MarketLauncher.getMarketIntent(app, MAIN);
		assertEquals(new ComponentName("com.android.vending", "com.android.vending.Main"), intent.getComponent());
	}

	@Test
	public void isNetworkAvailableIgnoresAVpn() {
		// A connected VPN alone does not count as a network.
		onlyNetworks(connected(ConnectivityManager.TYPE_VPN));
		assertFalse(MarketLauncher.isNetworkAvailable(app));
		onlyNetworks(connected(ConnectivityManager.TYPE_VPN), connected(ConnectivityManager.TYPE_WIFI));
		assertTrue(MarketLauncher.isNetworkAvailable(app));
	}
}
