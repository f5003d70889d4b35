// Plain stand-in for the ad service: it shows no ad.
package se.drarefen.base.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import se.drarefen.base.downloadbase.DownloadListener;

/**
 * The per-activity helper. It starts the intents a screen hands it on that screen, for result,
 * and lets every other call pass.
 */
public class AdPresenter implements DownloadListener {

    private Activity activity;

    public AdPresenter(String adUnitId, InterstitialProvider provider, int requestCode,
            Activity activity, int mode) {
        this.activity = activity;
    }

    @Override
    public void onIntentResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public boolean onProgress(int requestCode, int resultCode) {
        return false;
    }

    @Override
    public void onFinish() {
        activity = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onCancel2() {
    }

    @Override
    public void saveState(Bundle out) {
    }

    @Override
    public void restoreState(Bundle in) {
    }

    @Override
    public void onLowMemory() {
    }
}
