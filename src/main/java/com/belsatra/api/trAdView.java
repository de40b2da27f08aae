/*
 * Configures a coreView ad view with a fixed endpoint, refresh interval and request file names,
 * leaving fetch, free and destroy behavior to coreView.
 */
package com.belsatra.api;

import android.content.Context;

import com.talrovex.core.coreView;

public class trAdView extends coreView{

	public trAdView(Context context, String AdUnit, int Alignment) {
		super(context, AdUnit, Alignment);
		// These inherited fields are assigned after super() returns, so the coreView constructor
		// cannot see these values.
		webAPIUrl="http://adapi.example/api/";
		adRefreshRate=30*1000L;
		Click="onclick.json";
		Impress="impress.json";
		Fetch="fetchad.json";
	}
	
	
	 @Override
	 public void fetchAd() {
		 super.fetchAd();
	 }
	 
	 @Override
	 public void freeAd() {
		 super.freeAd();
	 }
	 
	 @Override
	 public void destroy() {
		 super.destroy();
	 }

}
