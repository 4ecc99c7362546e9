// Stand-in for the ad service's AdRequest (not served): a request that carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
