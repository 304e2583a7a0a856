// Stand-in for the Google Mobile Ads initialization status (ad service).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
