/*
 * Stand-in for Google Mobile Ads' listener: the stand-in ad is never shown, so it is never called.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
