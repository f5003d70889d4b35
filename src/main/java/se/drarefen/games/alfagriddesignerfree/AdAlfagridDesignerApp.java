/*
 * Hands the shared game code an ad-backed dialog helper and a concurrency of 3. onCreate builds an
 * interstitial provider with its own ad unit id. createDialog then wraps that provider, a second
 * ad unit id and the caller's request code, activity and mode in a new AdPresenter. keyProvider is
 * null until onCreate has run, so createDialog depends on the application having been created
 * first.
 */
package se.drarefen.games.alfagriddesignerfree;

import android.app.Activity;

import se.drarefen.base.a.AdPresenter;
import se.drarefen.base.a.InterstitialProvider;
import se.drarefen.base.downloadbase.DownloadListener;
import se.drarefen.games.alfagriddesignerlib.GameApp;

public class AdAlfagridDesignerApp extends GameApp {

    InterstitialProvider keyProvider;

    @Override
    public final se.drarefen.base.downloadbase.DownloadListener createDialog(final int requestCode, final Activity activity, final int mode) {
        // A new presenter is built on every call. All presenters share the single provider made in
        // onCreate.
        return new AdPresenter(buildKey(), this.keyProvider, requestCode, activity, mode);
    }

    @Override
    public final int getConcurrency() {
        return 3;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.keyProvider = new InterstitialProvider(this) {
            @Override
            public final String getAdUnitId() {
                // Ad unit id handed out by the interstitial provider.
                return "ca-app-pub-0000000000000000/0000000001";
            }
        };
    }

    private static final String buildKey() {
        // Ad unit id passed to the presenter.
        return "ca-app-pub-0000000000000000/0000000002";
    }

}
