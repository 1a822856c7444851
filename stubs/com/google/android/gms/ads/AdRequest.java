package com.google.android.gms.ads;

/**
 * Stand-in for a Mobile Ads request (ad service): carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
