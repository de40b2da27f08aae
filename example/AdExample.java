// The library's one example: a host app's part, with Robolectric as the Android host. It puts a
// trAdView at the bottom of an Activity and fetches an ad from the ad server's stand-in
// (stubs/AdServer.java), reached as the JVM's HTTP proxy so that trAdView keeps its own URL.
// Run: mvn -B test -Dtest=AdExample
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belsatra.api.trAdView;
import com.talrovex.core.coreView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdExample {

	@Test
	public void showAndTapAnAd() throws Exception {
		// Port 0 lets the system pick a free port, read back through server.port(); the ads file
		// path is relative to the working directory.
		AdServer server = new AdServer(0, Path.of("stubs/ads.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Both properties are set before the view's first request so that its plain http calls go
		// through AdServer; they are not cleared afterwards.
		System.setProperty("http.proxyPort", Integer.toString(server.port()));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		trAdView ad = new trAdView(activity, "unit1", coreView.BOTTOM);
		layout.addView(ad);
		activity.setContentView(layout);
		ad.fetchAd(); // as in the app's onResume

		// The ad is drawn through the main looper, which runs here when idled
		ImageView image = (ImageView) ad.getChildAt(0);
		// One 20-second bound covers both waits below, so a slow draw leaves less time for the
		// click's request: a draw after 5 s leaves about 15 s.
		long end = System.currentTimeMillis() + 20000;
		// Each round sleeps 50 ms for the network thread, then idles the looper; if the bound runs
		// out first, the next line throws instead of printing.
		while (!(image.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Masking with 0xFFFFFF drops the alpha byte, so the top-left pixel prints as six hex
		// digits: 0xFFD32F2F prints as #D32F2F.
		System.out.printf("Showing a %dx%d ad of colour #%06X%n", shown.getWidth(), shown.getHeight(), shown.getPixel(0, 0) & 0xFFFFFF);

		ad.performClick();
		// Robolectric records the Intent the tap starts instead of launching it, and this hands it
		// back.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("The tap started " + started.getComponent().getClassName() + " with LINK " + started.getStringExtra("LINK"));
		// The stand-in prints each request it gets: wait for the click's before tearing down
		while (server.requests.stream().noneMatch(line -> line.startsWith("/api/onclick.json")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		ad.destroy(); // as in the app's onDestroy
		server.stop();
	}
}
