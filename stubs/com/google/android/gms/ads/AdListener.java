// Stand-in for Google Mobile Ads' ad listener, which can't be had here.
package com.google.android.gms.ads;

public class AdListener {

	/** An ad has loaded. */
	public void onAdLoaded() {
	}
}
