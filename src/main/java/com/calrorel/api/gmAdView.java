/*
 * Sets the shared ad core's server base path, a 30-second refresh and the three event paths, and
 * passes fetch, free and destroy calls straight to it.
 */
package com.calrorel.api;

import android.content.Context;

import com.talrovex.core.coreView;

public class gmAdView extends coreView {
	
	
	public gmAdView(Context context, String pubUid, int alignment) {
		super(context, pubUid, alignment);
		webAPIUrl   = "https://ads-api.example/api/";
		adRefreshRate = 30000;
		Click       = "onclick.json";
		Impress     = "impress.json";
		Fetch       = "fetchad.json";
	}
	public void fetchAd () {
		super.fetchAd();
	}

	public void freeAd () {
		super.freeAd();
	}

	public void destroy () {
		super.destroy();

	}
	/**
	 * Lowercases the values and sets testLocation to 1, so fetchAd skips the device location
	 * lookup. A null argument throws.
	 */
	public void addTestLocation (String city, String state, String country) {
		currentCity    = city.toLowerCase();
		currentRegion  = state.toLowerCase();
		currentCountry = country.toLowerCase();
		testLocation   = 1;
		}
}
