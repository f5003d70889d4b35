// Plain stand-in for the ad service: it shows no ad.
package se.drarefen.base.a;

import android.content.Context;

/**
 * Holds the ad unit id of the application; the application subclasses it.
 */
public abstract class InterstitialProvider {

    public InterstitialProvider(Context context) {
    }

    public abstract String getAdUnitId();
}
