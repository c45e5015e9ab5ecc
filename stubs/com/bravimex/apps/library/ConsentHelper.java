// Stand-in for the ad network's consent form: asks nothing.
package com.bravimex.apps.library;

import android.app.Activity;

public class ConsentHelper {

    public ConsentHelper(Activity activity) {
    }
}
