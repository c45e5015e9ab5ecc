// Stand-in for the ad SDK's load error: the stand-in ads always load, so it is never made.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Fixed text here, while the SDK's message describes the actual failure.
     */
    public String getMessage() {
        return "No ad loaded.";
    }
}
