// Stand-in for the ad SDK's error type: the stand-in ads never fail, so it is never made.
package com.google.android.gms.ads;

public class AdError {
}
