/*
 * Shows a banner ad in a horizontal strip, refreshes it from an HTTP ad server on a background
 * HandlerThread, and opens the ad's link when tapped. fetchAd starts the worker, which runs
 * tRunnable. tRunnable's fetch reply is parsed with Gson into a coreAd; S3 then downloads the
 * image, passes it to the main thread for display and queues an impression event. All state is
 * static, so every instance shares one ad and one worker, and the loop draws into the last-built
 * view held in vthis. fetchAd must be called after construction, and freeAd or destroy only after
 * fetchAd has created wHandler.
 */
package com.talrovex.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class coreView extends LinearLayout{
// Java setup
	// Ad server base path and refresh rate (ms)
	protected static String webAPIUrl       = null;
	/**
	 * Milliseconds between fetches. tRunnable reposts itself after this delay, and fetchAd uses it
	 * to compute the remaining wait. destroy sets it back to 30000.
	 */
	protected static long adRefreshRate     = 30000;
	/**
	 * Nonzero means the location fields were set by hand, so fetchAd does not post the device
	 * lookup.
	 */
	protected static int testLocation       = 0;
	
	/**
	 * Event paths are appended to webAPIUrl. ProcessEvent spots a fetch by comparing the event
	 * reference with Fetch, so a fetch must be built from this field itself.
	 */
	protected static String Click           = null;
	protected static String Impress         = null;
	protected static String Fetch           = null;

// Publishers constants

	public final static int TOP       = RelativeLayout.ALIGN_PARENT_TOP;
	public final static int BOTTOM    = RelativeLayout.ALIGN_PARENT_BOTTOM;
	
// Main global objects
	static ImageView mAdIcon;
	/**
	 * Last decoded ad image. S3 writes it on the worker thread, and the main thread reads it when
	 * it draws the ad or when fetchAd reapplies it.
	 */
	static Bitmap bitmap;
	
// Class variables
	
	private static String pubAdUnitID            = null;
	private static int slotAlignment         = TOP;
	/**
	 * Context used for location, geocoding and starting the link activity.
	 */
	private static Context ma            = null;
	
	/**
	 * The ad whose link and cache tracker are in use. Its cache tracker goes out in the XCache
	 * header on every request.
	 */
	private static coreAd nextAd             = null;
	/**
	 * True once a fetch returned a real image link. Until then only fetch requests go out and taps
	 * do nothing.
	 */
	private static Boolean nextAdState       = false;
	/**
	 * Set when an image is drawn and cleared on the first tap, so at most one click event is sent
	 * per drawn image.
	 */
	static Boolean nextAdClickState       = false;

// My core view for upper functions to call;
	public static coreView vthis         = null;
	
// Main work handler and runloop
	private static MyHandler mHandler        = null;
	private static HandlerThread worker      = null;
	private static Looper runloop            = null;
	/**
	 * Handler on the worker looper. Every request and location lookup runs on this single thread,
	 * in the order posted.
	 */
	public static MyHandler wHandler             = null;

// Runtime handler and variables
	public static long startTime             = 0;

// Province names mapped to their short-hands
	private static HashMap<String, String> states = new HashMap<String, String>();

	
	/**
	 * Handles no messages itself; only posted Runnables do work, on whichever looper it is built
	 * with.
	 */
	static class MyHandler extends Handler {
	    public MyHandler(Looper myLooper) {
	        super(myLooper);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    }      
	}
	
	/**
	 * For ProcessEvent, event is a path appended to webAPIUrl; for S3, it is a full image URL.
	 * error marks requests that were skipped or failed.
	 */
	private static class CallableInfo {
		final String event;
		Bitmap map    = null;
		String result = null;
		Runnable runnable = null;
		S3 request = null;
		boolean error = false;
		
		CallableInfo (String url) {
		    this.event = url;
		}
	}
	
	private static class ProcessEvent implements Callable<CallableInfo> {

	    final CallableInfo calinfo;
		
	    public ProcessEvent(CallableInfo calInfo) {
	    	calinfo = calInfo;
	    }
		public CallableInfo call() throws InterruptedException, IOException {

			// Before any ad is filled, impression and click events are dropped and flagged as
			// errors; only fetches reach the server.
			if (nextAdState == false && calinfo.event != Fetch) { 
				calinfo.error = true;				
				return calinfo;
				}
			
			HttpURLConnection urlConnection = null;
		    // These are system properties set for the whole process, not for this one connection.
		    System.setProperty("http.keepAlive", "false");
		    System.setProperty("http.maxConnections","1");
		   
	   		try {
					 URL url = new URL(webAPIUrl + calinfo.event);

					 urlConnection = (HttpURLConnection) url.openConnection();

					 urlConnection.setRequestMethod("GET");
					 urlConnection.setReadTimeout(10000 /* milliseconds */ );
					 urlConnection.setConnectTimeout(5000 /* milliseconds */ );
					 urlConnection.setDoInput(true);
					 urlConnection.setDoOutput(false);
					 urlConnection.setInstanceFollowRedirects(false);
					 urlConnection.setAllowUserInteraction(false);
					 // Every event carries the unit ID and the current cache tracker. A fetch also
					 // carries the location, with a missing field sent as none.
					 urlConnection.setRequestProperty("XPubAdUnit", coreView.pubAdUnitID);
					 urlConnection.setRequestProperty("XCache", nextAd.getCachetracker());
					 if (calinfo.event == Fetch) {
						 urlConnection.setRequestProperty("XPool1", (currentCity == null   ? "none" : currentCity));
						 urlConnection.setRequestProperty("XPool2", (currentRegion == null ? "none" : currentRegion));
						 urlConnection.setRequestProperty("XPool3", (currentCountry == null ? "none" : currentCountry));
						 urlConnection.setRequestProperty("XPlatform", "Android");
					 }
					 urlConnection.setRequestProperty( "Content-type", "application/json");
					 urlConnection.connect();

					 int responseCode = urlConnection.getResponseCode();

					 if (responseCode == HttpURLConnection.HTTP_OK) { // 200

						 if (calinfo.event == Fetch) {
							 BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8192);   
							 StringBuilder sb = new StringBuilder();   
							 String line = null;   
							 while ((line = br.readLine()) != null) {   
							 	sb.append(line + "\n");   
							 }   
							 br.close();
							 Gson gson = new Gson(); 		  		    
							 // An empty body parses to null. Interning s3link makes the != tests
							 // against the literal noFill act as value comparisons.
							 coreAd parsedAd = gson.fromJson( sb.toString(), coreAd.class);
							 // An empty reply, or a noFill once an ad shows, keeps the shown ad, so a
							 // tap still opens and reports that ad.
							 if (parsedAd != null && (nextAdState == false || "noFill" != parsedAd.getS3link().intern())) {
								 nextAd = parsedAd;
							 }

// Final JSON previewer

							 if (parsedAd != null && "noFill" != parsedAd.getS3link().intern()) {

								 // Marks the ad as filled. This lets impression and click events
								 // through and makes later fetchAd calls only reschedule. The
								 // image is then loaded inline on this worker thread.
								 nextAdState = true;

								 Log.d("JSON s3image", nextAd.getS3link());
								 Log.d("JSON", nextAd.getWeblink());
								 Log.d("JSON", nextAd.getCachetracker());

// Preload ad's image

							     new S3(new CallableInfo(nextAd.getS3link())).call(); 
							 }
								 }
						 } else {
							 // Any other status leaves nextAd and nextAdState unchanged.
							 Log.d( "EVENT CONNECTION ERROR", Integer.toString(responseCode) );
						 }

			} catch (Exception ex) {
				// Network and parse failures are logged and swallowed, so call returns calinfo
				// without error set, and the caller keeps its refresh loop going.
				Log.e("CORE API - 12", "Exception occured", ex);
				ex.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
		return calinfo;
		}
	}
	
	/**
	 * Downloads an image by full URL on the calling worker thread and decodes it. It then posts
	 * the view swap to the main thread and the impression to the worker.
	 */
	private static class S3 implements Callable<CallableInfo> {

	    CallableInfo calinfo;
		
	    public S3(CallableInfo calInfo) {
	    	this.calinfo = calInfo;
	    }

		public CallableInfo call() throws InterruptedException {

	    	if (calinfo.event == null) {
				throw new NullPointerException(
					"HOOP Provided null string to: " + getClass().getSimpleName());
				}
// First needs to retreive webcontent from S3

				InputStream content = null;
				
				try {

					 // Null here means a non-200 reply or a failed connection, and nothing is
					 // drawn.
					 content = getHttpConnection(calinfo.event);
					 if (content != null) {
						 // Decoded against the 480 by 60 banner size; see calculateInSampleSize.
						 bitmap = decodeSampledBitmapFromResource(content, 480, 60);
						 if (bitmap != null) { 
							 
							// View changes must run on the main looper, so they go through
							// mHandler. Removing all children and re-adding mAdIcon leaves it as
							// vthis's only child.
							Runnable drw = new Runnable() {
								public void run() {
									coreView.vthis.removeAllViews();
									coreView.vthis.refreshDrawableState();
									coreView.vthis.addView(coreView.mAdIcon);
									coreView.mAdIcon.setImageBitmap(bitmap);
									nextAdClickState = true;
								}
							};
							mHandler.post(drw);
							 
						    // The impression is queued behind the current worker task rather than
						    // sent inline. It passes ProcessEvent's check because nextAdState was
						    // set before this download began.
						    wHandler.post(new Runnable() {
								public void run() {								
									try {
										new ProcessEvent(new CallableInfo(Impress)).call();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							// The stream was read but BitmapFactory could not decode it.
							Log.d( "S3 CONNECTION ERROR ", "STREAM == NULL");
							calinfo.error = true;
							}
						 }
				} catch (IOException e1) {
					
					e1.printStackTrace();
					calinfo.error = true;
				} finally {
					try {
						if (content != null) {
							content.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		return calinfo;
		}

		/**
		 * Returns the open body stream for a 200 reply, and null for any other status or a
		 * failure. On success the connection stays open so the caller can read the stream.
		 */
		private InputStream getHttpConnection(String urlString)  throws IOException {

			if (urlString == null) {
				throw new NullPointerException(
				"Provided null string to: " + getClass().getSimpleName());
			}
			InputStream content = null;
			HttpURLConnection urlConnection;
			System.setProperty("http.keepAlive", "false");
			System.setProperty("http.maxConnections", "1");
		   
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();

            try {
	 			urlConnection = (HttpURLConnection) conn;
				 
				 urlConnection.setRequestMethod("GET");
				 urlConnection.setReadTimeout(10000 /* milliseconds */ );
				 urlConnection.setConnectTimeout(5000 /* milliseconds */ );
				 urlConnection.setDoInput(true);
				 urlConnection.setDoOutput(false);
				 urlConnection.setInstanceFollowRedirects(false);
				 urlConnection.connect();

				 int responseCode = urlConnection.getResponseCode();

				 if (responseCode == HttpURLConnection.HTTP_OK) { // 200
					 content = urlConnection.getInputStream();		 
				 } else {
					 content = null;
					 urlConnection.disconnect();
				 }

				} catch (Exception ex) {
					Log.e("HTTP", "POOH Exception occured", ex);
					ex.printStackTrace();
				} 
			return content;
		}	
	}
	
	/**
	 * Measures a fixed 480 by 60 source and does not read options. With the only call's 480 and
	 * 60, neither side exceeds the request, so it returns 1. For a 100 by 10 request, the halves
	 * are 240 and 30: the loop doubles to 2 (240 > 100, 30 > 10), then to 4 (120 > 100, 15 > 10),
	 * then stops at 60 and 7, returning 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Assumed height and width of image
	    final int height = 60;
	    final int width = 480;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Half of height and width
	        final int heightRatio = height / 2;
	        final int widthRatio = width / 2;

	        // Double the sample size while both halved dimensions still exceed the requested ones
	        while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}	
	
	/**
	 * Decodes in one pass with the sample size from the fixed dimensions. BitmapFactory returns
	 * null when the data is not an image.
	 */
	public static Bitmap decodeSampledBitmapFromResource(InputStream res, int reqWidth, int reqHeight) {

	    final BitmapFactory.Options options = new BitmapFactory.Options();

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeStream(res, null, options);
	}
	
// For Gson
	private class coreAd {
		/**
		 * A value of noFill in s3link means there is no image to load, and ProcessEvent then
		 * leaves nextAdState unchanged.
		 */
		private String s3link      = "noFill";
		private String weblink     = "noFill";
		private String cachetracker = "0";
		public String getWeblink() {
			return weblink;
		}
		public void setWeblink(String p) {
			this.weblink = p;
		}
		public String getS3link() {
			return s3link;
		}
		public void setS3link(String p) {
			this.s3link = p;
		}
		public String getCachetracker() {
			return cachetracker;
		}
		public void setCachetracker(String p) {
			this.cachetracker = p;
		}
}

	/**
	 * Overwrites the shared context, unit ID, alignment and vthis, so the newest instance is the
	 * one the refresh loop draws into.
	 */
	public coreView(Context context, String pubUid, int alignment) {
		super(context);
		ma                     = context;
		vthis                  = this; //Core View object class
		slotAlignment          = alignment;
		pubAdUnitID            = pubUid;
		
		this.setOrientation (LinearLayout.HORIZONTAL);
		this.setBackgroundColor (Color.GRAY);
		setClickable (false);
		setDescendantFocusability (LinearLayout.FOCUS_BLOCK_DESCENDANTS);
		setBaselineAligned(false);
		RelativeLayout.LayoutParams layoutParams = 
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.MATCH_PARENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT
		    );
		// TOP and BOTTOM are RelativeLayout's ALIGN_PARENT_TOP and ALIGN_PARENT_BOTTOM rules. The
		// params only apply inside a RelativeLayout parent.
		layoutParams.addRule(slotAlignment);
		setLayoutParams(layoutParams);
		loadViews();
	}
	
	/**
	 * Takes effect from the next request, because each request reads pubAdUnitID when it builds
	 * its headers.
	 */
	public void setPublisherUnitID(String pubUid) {
		pubAdUnitID = pubUid;
	}
	
/* View creation and hookups */
	
	private void loadViews() {
				
		// Main-looper handler through which S3 posts view updates.
		mHandler        = new MyHandler(ma.getMainLooper());

// Create a map of underlying province short-hands
		 states.put("british columbia" , "bc");
		 // Keys are lowercase full names because getLocation lowercases the admin area before
		 // lookup. A name not listed maps to null.
		 states.put("alberta" , "ab");
		 states.put("manitoba" , "mb");
		 states.put("new brunswick" , "nb");
		 states.put("newfoundland and labrador" , "nl");
		 states.put("nova scotia" , "ns");
		 states.put("northwest territories" , "nt");
		 states.put("nunavut" , "nu");
		 states.put("ontario" , "on");
		 states.put("prince edward island" , "pe");
		 states.put("quebec" , "qc");
		 states.put("saskatchewan" , "sk");
		 states.put("yukon" , "yt");
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	    int width = metrics.widthPixels;
		LinearLayout.LayoutParams lpView = null;
		
	    // Spans the screen width at 63 pixels high. The image view is not clickable, so taps reach
	    // this layout's listener.
	    lpView = new LinearLayout.LayoutParams(width, 63);

	    mAdIcon = new ImageView(getContext());
	    mAdIcon.setClickable(false);
	    mAdIcon.setLayoutParams(lpView);
	    addView(mAdIcon);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

			    // Taps before a filled ad do nothing.
			    if (nextAdState ) {
	    			if (nextAdClickState) {
	    				nextAdClickState = false;
				    	wHandler.post(new Runnable() {
							public void run() {								
								try {
									new ProcessEvent(new CallableInfo(Click)).call();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
	    			}
			    	// The link page opens on every tap of a filled ad, even after the click event
			    	// for that image has been sent.
			    	Intent intent = new Intent (ma, WebViewActivity.class);
			    	intent.putExtra("LINK", coreView.nextAd.getWeblink() );
			    	coreView.ma.startActivity(intent);
			    }

				}
			});
		}

	public void setAdIcon(Drawable icon) {
		mAdIcon.setImageDrawable(icon);
	}
	
	public void freeAd() {
		// Drops every pending task on the worker, including the scheduled refresh. nextAdState is
		// not changed, so a later fetchAd with an ad filled reposts the refresh. The caller's
		// thread then sleeps 300 ms.
		coreView.wHandler.removeCallbacksAndMessages(null);
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("free Ad", "*** BLOCK RUNLOOP ***");
	}

	public void  fetchAd() { 

		if (nextAdState == false) { // Create workloop and runnable if none exists
			Log.d("fetch Ad", "*** FETCH AD ***");
			if (runloop != null) { // A worker from an earlier call stops, with what it has pending
				runloop.quit();
			}
			worker         = new HandlerThread("coreRunloop");	    
			worker.start();
			runloop        = worker.getLooper();
			wHandler       = new MyHandler(runloop);
			// A newly constructed coreAd keeps its field defaults, so the first fetch sends XCache
			// 0.
			nextAd         = new coreAd();

            if (testLocation == 0) {
                // Posted before tRunnable, so on the single worker thread the lookup finishes
                // before the first fetch reads it. A second try runs if city and region both came
                // back null.
                coreView.wHandler.post(new Runnable() {
	                public void run() {
		                getLocation();
 						Log.d("Current Region", "1" + currentRegion);
 						Log.d("Current City"  , "1" + currentCity);
 						Log.d("Current City"  , "1" + currentCountry);
 						if (currentCity == null && currentRegion == null) {
 							getLocation();
 							Log.d("Current Region", "2" + currentRegion);
 							Log.d("Current City"  , "2" + currentCity);
		 					Log.d("Current City"  , "1" + currentCountry);
		 					}
	                	}
	                });
			    }

			wHandler.post(tRunnable);
		} else { // Always maintain work	
			// Waits only for what is left of the refresh period. Example: with 30000 ms and the
			// last fetch 10000 ms ago, rruntime is 20000. At 30000 ms or more, rruntime stays 0
			// and the fetch runs at once.
			long endTime = 0; 
			long rruntime = 0;
			endTime = System.currentTimeMillis();
			long dif = (endTime - startTime);
			if (dif < adRefreshRate ) {
				rruntime = adRefreshRate - dif;
				}
		
			Log.d("RUN-TIME", Long.toString (rruntime));
			// The pending refresh is replaced, so each call keeps one loop.
			wHandler.removeCallbacks(tRunnable);
			wHandler.postDelayed(tRunnable, rruntime);
			mAdIcon.setImageBitmap(bitmap);
		}
	}
	
    /**
     * The one shared refresh task. Each run fetches, stamps startTime, then reposts itself, so the
     * loop continues until its callbacks are removed or the looper quits.
     */
    static final Runnable tRunnable = new Runnable() {
            public void run() {
				try {
					new ProcessEvent(new CallableInfo(Fetch)).call();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				startTime = System.currentTimeMillis();
				Log.d("tRunnable", "**** tRUNNABLE WORKED ***");
				wHandler.postDelayed(this, adRefreshRate);   
            }
    };
    
    public void destroy() {
    	
    	// After this, wHandler is null and nextAdState is false, so the next fetchAd builds a new
    	// worker thread. A fetch still running is waited for, so it can't undo the reset.
    	wHandler.removeCallbacksAndMessages(null);
    	runloop.quit();
    	worker.interrupt();
    	try {
    		worker.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	wHandler = null;
    	nextAd = null;
    	nextAdState = false;
    	nextAdClickState = false;
    	// Restores the same 30000 ms rate that gmAdView sets.
    	adRefreshRate = 30000;
    }
	
/* View creation and hookups - END */
	
/* General Location */
	
	protected static String currentCity    = null;
	protected static String currentRegion  = null;
	protected static String currentCountry = null;
	
	/**
	 * Runs on the worker thread, where the blocking Geocoder lookup stays off the main thread.
	 */
	public void getLocation() {
		 System.out.println(states.get("manitoba"));
		 
	     List<Address> addresses = null;

	     LocationManager locationManager = (LocationManager)ma.getSystemService(Context.LOCATION_SERVICE);
	 	 Criteria criteria = new Criteria();
	     criteria.setAccuracy(Criteria.ACCURACY_FINE);
	     // bestProvider is only logged. The position comes from the last known GPS fix, falling
	     // back to the network fix.
	     String bestProvider = locationManager.getBestProvider(criteria, false);
	     Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (location != null)
		{
			Log.d("Provider ", bestProvider + "has been found");
			Geocoder g = new Geocoder(ma, Locale.getDefault());

			try {
				addresses = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				// A field the address lacks, as rural ones may, stays null and goes out as "none".
				currentCity    = (address.getLocality() == null ? null : address.getLocality().toLowerCase());
				currentCountry = (address.getCountryCode() == null ? null : address.getCountryCode().toLowerCase());
				String adminArea = (address.getAdminArea() == null ? null : address.getAdminArea().toLowerCase());
				// For country ca, an admin area of Quebec becomes quebec and then qc. Elsewhere
				// the lowercased admin area is sent as it is.
				if (currentCountry != null && currentCountry.intern() == "ca") {
					currentRegion  = states.get(adminArea);
				} else {
					currentRegion  = adminArea;
				}
			} else {
				// With no address, all three fields are cleared, so a fetch sends none for each.
				currentCity    = null;
				currentRegion  = null;
				currentCountry = null;
			}
		} else {
			Log.d("LOCATION", "** PROVIDER NOT FOUND **");
			currentCity    = null;
			currentRegion  = null;
			currentCountry = null;
		}
	}
}
