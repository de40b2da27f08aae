/*
 * Drives coreView through its gmAdView and trAdView subclasses under Robolectric, against AdServer
 * and a second loopback HttpServer whose reply and delay each test sets. Both servers log every
 * request as one line in server.requests, and the tests wait on those lines with await, which also
 * moves Robolectric's clock so the worker's delayed refreshes run. coreView keeps its settings and
 * shown image in static fields, so a test sets what it relies on after place(), and tearDown
 * destroys the worker before the next test. Constructing a view resets webAPIUrl, so any change to
 * it must follow place().
 */
package com.talrovex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.belsatra.api.trAdView;
import com.calrorel.api.gmAdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.AdServer;

/**
 * The Config installs ShadowAddressGeocoder for Geocoder in every test, so getLocation's geocoding
 * returns whatever address a test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = coreViewTest.ShadowAddressGeocoder.class)
public class coreViewTest {

	// The colours of stubs/red.png and stubs/blue.png, unit1's two ads
	private static final int RED  = 0xFFD32F2F;
	private static final int BLUE = 0xFF1976D2;

	/**
	 * Started once for the class and shared by all tests; setUp clears its log so that counts see
	 * only the current test's requests.
	 */
	private static AdServer server;
	// A server of the tests' own for replies the stand-in doesn't give: it notes each request in
	// server.requests as "own" and its path, waits delay ms and answers reply
	private static HttpServer own;
	/**
	 * Both are volatile because the test thread writes them and own's handler thread reads them; a
	 * test sets reply before pointing webAPIUrl at own.
	 */
	private static volatile String reply;
	private static volatile long delay;
	private Activity activity;
	private coreView view;

	/**
	 * Ignores the coordinates and maxResults: returns a one-element list holding the static
	 * address, or an empty list when it is null. The field is static, so a value set in one test
	 * stays for the next.
	 */
	@Implements(Geocoder.class)
	public static class ShadowAddressGeocoder {
		static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			if (address != null) {
				found.add(address);
			}
			return found;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer(0, Path.of("stubs/ads.txt"));
		// Port 0 takes a free port, and a backlog of 0 means the system default.
		own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		own.createContext("/", exchange -> {
			// The request is logged before the delay, so await sees it while the reply is still
			// held back, which lets a test act in the middle of a fetch.
			server.requests.add("own" + exchange.getRequestURI().getPath());
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// The handler may throw only IOException, so an interrupted sleep is wrapped in
				// one.
				throw new IOException(e);
			}
			// A length of 0 sends the body chunked, so reply can be any length, the empty string
			// included.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.getBytes(StandardCharsets.UTF_8));
			}
		});
		own.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// A delay of 0 stops own without waiting for open exchanges to finish.
		own.stop(0);
	}

	@Before
	public void setUp() {
		// setup() takes the Activity through create, start and resume, giving each test a fresh
		// host.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server.requests.clear();
	}

	@After
	public void tearDown() {
		// Tests that never started the worker leave wHandler null and skip this; the others
		// destroy the view they placed so that its worker does not outlive the test.
		if (coreView.wHandler != null) {
			view.destroy();
		}
	}

	// A gmAdView as a host places it, pointed at the stand-in
	private coreView place(String unit) {
		view = new gmAdView(activity, unit, coreView.TOP);
		coreView.webAPIUrl = "http://127.0.0.1:" + server.port() + "/api/";
		return view;
	}

	private static String ownUrl() {
		// Same shape for own; its requests log as own/api/..., so a prefix tells the two servers
		// apart.
		return "http://127.0.0.1:" + own.getAddress().getPort() + "/api/";
	}

	/**
	 * AdServer writes the headers after the path in a fixed order, so a prefix such as
	 * "/api/impress.json XPubAdUnit=unit1 XCache=1" matches only requests with those leading
	 * values.
	 */
	private int count(String prefix) {
		int n = 0;
		for (String line : server.requests) {
			if (line.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	// Robolectric's clock, which the worker's delayed tasks wait on, moves only when a test moves it
	private void pass(long millis) throws InterruptedException {
		// The real sleep lets the worker's network calls progress; idleFor then moves the looper
		// clock by the same amount and runs the tasks that fall due.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// Waits, with a bound, until the stand-in has had `times` requests starting with prefix, and
	// runs what the worker posted to the main looper
	private void await(String prefix, int times) throws InterruptedException {
		// Ten seconds of wall time; on timeout the assertion fails with the whole request log.
		// Each round passes 20 ms, so a 200 ms refresh falls due after about ten rounds.
		long end = System.currentTimeMillis() + 10000;
		while (count(prefix) < times) {
			assertTrue("no " + prefix + " in " + server.requests, System.currentTimeMillis() < end);
			pass(20);
		}
		// The final idle runs what the worker posted after the last request, such as showing the
		// fetched image.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits until the worker has run what is queued on it now
	private void drainWorker() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The worker runs its queue in order, so the latch opens only after everything queued
		// before it has run; ten seconds bounds the wait.
		coreView.wHandler.post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private int shownColour() {
		Drawable shown = coreView.mAdIcon.getDrawable();
		// A missing or non-bitmap icon reads as 0, which matches neither RED nor BLUE.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) : 0;
	}

	private static String settings() {
		return coreView.webAPIUrl + " " + coreView.adRefreshRate + " " + coreView.Fetch + " " + coreView.Impress + " " + coreView.Click;
	}

	@Test
	public void viewsAlignToTopOrBottomAndHoldOneImage() {
		coreView top = new gmAdView(activity, "unit1", coreView.TOP);
		// Each constructor resets the statics to its subclass's values, so the trAdView below
		// overwrites the gmAdView URL.
		assertEquals("https://ads-api.example/api/ 30000 fetchad.json impress.json onclick.json", settings());
		coreView bottom = new trAdView(activity, "unit1", coreView.BOTTOM);
		assertEquals("http://adapi.example/api/ 30000 fetchad.json impress.json onclick.json", settings());

		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) top.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bottom.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(Color.GRAY, ((ColorDrawable) bottom.getBackground()).getColor());
		assertEquals(1, bottom.getChildCount());
		ViewGroup.LayoutParams image = bottom.getChildAt(0).getLayoutParams();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, image.width);
		assertEquals(63, image.height);
	}

	@Test
	public void fetchShowsTheAdAndReportsItsImpression() throws Exception {
		coreView.testLocation = 0;
		place("unit1").fetchAd();
		// No location fix here, so the pool headers go out as "none"
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=0 XPool1=none XPool2=none XPool3=none XPlatform=Android", 1);
		// XCache=1 is the cachetracker of the shown red ad; AdServer takes an ad's line number in
		// the ads file as its tracker.
		await("/api/impress.json XPubAdUnit=unit1 XCache=1", 1);
		assertEquals(RED, shownColour());
	}

	@Test
	public void noFillOrFailedFetchShowsNothingAndTheLoopGoesOn() throws Exception {
		place("unit1");
		// AdServer answers 404 to /api/missing/fetchad.json, so the fetch fails; a second request
		// at the 200 ms rate shows the refresh loop went on.
		coreView.webAPIUrl += "missing/";
		coreView.adRefreshRate = 200;
		view.fetchAd();
		await("/api/missing/fetchad.json XPubAdUnit=unit1", 2);

		// setPublisherUnitID: later requests carry the unit set now, here one with no ads
		view.setPublisherUnitID("unit9");
		// With missing/ removed, fetches reach AdServer again, which answers noFill for unit9; two
		// such requests show that noFill also keeps the loop going.
		coreView.webAPIUrl = coreView.webAPIUrl.replace("missing/", "");
		await("/api/fetchad.json XPubAdUnit=unit9", 2);

		// No impression or click goes out, and a tap opens nothing
		view.performClick();
		drainWorker();
		// No /img/ request means no image was downloaded either.
		assertEquals(server.requests.toString(), 0, count("/api/impress") + count("/api/onclick") + count("/img/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(coreView.mAdIcon.getDrawable());
	}

	@Test
	public void refreshFetchesWithTheShownTrackerAndShowsTheNextAd() throws Exception {
		place("unit1");
		coreView.adRefreshRate = 200;
		view.fetchAd();
		// The refresh sends the shown ad's tracker; AdServer finds tracker 1 at index 0 and
		// answers index 1, the blue ad with tracker 2, whose impression then carries XCache=2.
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=1", 1);
		await("/api/impress.json XPubAdUnit=unit1 XCache=2", 1);
		assertEquals(BLUE, shownColour());
	}

	@Test
	public void tapOpensTheLinkEachTimeAndReportsTheClickOnce() throws Exception {
		place("unit1").performClick();
		// A tap before any ad is shown starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		view.fetchAd();
		await("/api/impress.json XPubAdUnit=unit1 XCache=1", 1);
		view.performClick();
		view.performClick();
		for (int i = 0; i < 2; i++) {
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
			assertEquals("https://shop.example/red", started.getStringExtra("LINK"));
		}
		// Two taps start two Intents, but once the worker drains, only one onclick for tracker 1
		// has gone out.
		drainWorker();
		assertEquals(1, count("/api/onclick.json XPubAdUnit=unit1 XCache=1"));
	}

	@Test
	public void anEmptyOrNoFillReplyAfterAFillKeepsTheShownAdForTheTap() throws Exception {
		place("unit1");
		coreView.adRefreshRate = 200;
		view.fetchAd();
		await("/api/impress.json XPubAdUnit=unit1 XCache=1", 1);
		// From here refreshes go to own, which first replies with an empty body and then with a
		// noFill body.
		coreView.webAPIUrl = ownUrl();
		delay = 0;
		for (String answer : new String[] {"", "{\"s3link\":\"noFill\",\"weblink\":\"noFill\",\"cachetracker\":\"0\"}"}) {
			reply = answer;
			// The count is read once when the call starts, so this waits for one more own fetch
			// than has been seen.
			await("own/api/fetchad.json", count("own/api/fetchad.json") + 1);
			// Draining lets the worker finish with the reply before the tap checks that the red
			// link is kept.
			drainWorker();
			view.performClick();
			assertEquals("https://shop.example/red", shadowOf(activity).getNextStartedActivity().getStringExtra("LINK"));
		}
	}

	@Test
	public void webViewActivityLoadsTheLink() {
		Intent link = new Intent(activity, WebViewActivity.class).putExtra("LINK", "https://shop.example/red");
		// The Intent given to buildActivity becomes getIntent() in onCreate, carrying the LINK
		// extra.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();
		ViewGroup content = web.findViewById(android.R.id.content);
		// The WebView is the only child of the content frame, so index 0 reaches it.
		assertEquals("https://shop.example/red", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void freeAdDropsThePendingFetchAndFetchAdShowsTheLastAdAgain() throws Exception {
		place("unit1");
		coreView.adRefreshRate = 500;
		view.fetchAd();
		await("/api/impress.json XPubAdUnit=unit1 XCache=1", 1);
		// After freeAd, passing twice the 500 ms rate and draining leaves the fetch count at one:
		// the queued refresh was dropped.
		view.freeAd();
		pass(1000);
		drainWorker();
		assertEquals(1, count("/api/fetchad.json"));

		// Clearing the image shows that fetchAd redraws the last ad at once, before any request,
		// and then fetches with that ad's tracker.
		coreView.mAdIcon.setImageDrawable(null);
		view.fetchAd();
		assertEquals(RED, shownColour());
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=1", 1);
	}

	@Test
	public void destroyMakesTheNextFetchStartAfresh() throws Exception {
		place("unit1").fetchAd();
		await("/api/impress.json XPubAdUnit=unit1 XCache=1", 1);
		view.destroy();
		view.fetchAd();
		// Expecting 2 counts the first fetch too, which also went out with XCache=0; the tracker 1
		// from before destroy is not sent.
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=0", 2);
	}

	@Test
	public void destroyDuringAFetchWaitsForItAndTheNextFetchStartsAfresh() throws Exception {
		place("unit1");
		String stand = coreView.webAPIUrl;
		coreView.webAPIUrl = ownUrl();
		reply = "{\"s3link\":\"" + stand.replace("api/", "img/red.png") + "\",\"weblink\":\"https://shop.example/red\",\"cachetracker\":\"1\"}";
		delay = 300;
		view.fetchAd();
		// own logs the request before its 300 ms delay, so destroy lands while the fetch is still
		// waiting for the reply.
		await("own/api/fetchad.json", 1);
		Thread worker = coreView.wHandler.getLooper().getThread();
		view.destroy();
		// Joining the worker's looper thread waits, for up to ten seconds, for it to end after
		// destroy, before the fetch below.
		worker.join(10000);
		coreView.webAPIUrl = stand;
		view.fetchAd();
		// XCache=0 shows that the late reply's tracker 1 did not carry over.
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=0", 1);
	}

	@Test
	public void testLocationGoesOutLowercasedWithoutDeviceLookup() throws Exception {
		((gmAdView) place("unit1")).addTestLocation("Winnipeg", "MB", "CA");
		view.fetchAd();
		// The test location goes out lowercased in the pool headers, with no geocoding.
		await("/api/fetchad.json XPubAdUnit=unit1 XCache=0 XPool1=winnipeg XPool2=mb XPool3=ca XPlatform=Android", 1);
	}

	@Test
	public void getLocationGeocodesTheLastFix() {
		place("unit1");
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// A fix is set for the network provider; its coordinates don't matter because the shadow
		// geocoder ignores them.
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		ShadowAddressGeocoder.address = address("Winnipeg", "Manitoba", "CA");
		view.getLocation();
		// Manitoba is expected as mb while Washington stays whole, and every field comes out
		// lowercased.
		assertEquals("winnipeg mb ca", coreView.currentCity + " " + coreView.currentRegion + " " + coreView.currentCountry);

		ShadowAddressGeocoder.address = address("Seattle", "Washington", "US");
		view.getLocation();
		assertEquals("seattle washington us", coreView.currentCity + " " + coreView.currentRegion + " " + coreView.currentCountry);

		// A rural address may lack a locality and an admin area
		ShadowAddressGeocoder.address = address(null, null, "CA");
		view.getLocation();
		// The concatenation prints null for missing parts, and each call replaces all three
		// fields, as the last case shows.
		assertEquals("null null ca", coreView.currentCity + " " + coreView.currentRegion + " " + coreView.currentCountry);

		ShadowAddressGeocoder.address = null;
		view.getLocation();
		assertEquals("null null null", coreView.currentCity + " " + coreView.currentRegion + " " + coreView.currentCountry);
	}

	private static Address address(String city, String adminArea, String countryCode) {
		Address address = new Address(Locale.getDefault());
		address.setLocality(city);
		address.setAdminArea(adminArea);
		address.setCountryCode(countryCode);
		return address;
	}

	@Test
	public void setAdIconShowsTheDrawable() {
		Drawable icon = new ColorDrawable(Color.BLUE);
		place("unit1").setAdIcon(icon);
		assertEquals(icon, coreView.mAdIcon.getDrawable());
	}

	@Test
	public void imageHelpersSampleAndDecode() throws Exception {
		assertEquals(1, coreView.calculateInSampleSize(new BitmapFactory.Options(), 480, 60));
		assertEquals(2, coreView.calculateInSampleSize(new BitmapFactory.Options(), 100, 20));
		try (InputStream red = Files.newInputStream(Path.of("stubs/red.png"))) {
			// Decoding red.png sampled for 480x60 keeps its colour at the top-left pixel.
			assertEquals(RED, coreView.decodeSampledBitmapFromResource(red, 480, 60).getPixel(0, 0));
		}
	}
}
