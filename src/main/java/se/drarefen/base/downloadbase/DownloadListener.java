/*
 * Callbacks for download progress and lifecycle events, plus saving and restoring listener state
 * through a Bundle.
 */
package se.drarefen.base.downloadbase;

import android.content.Intent;
import android.os.Bundle;

public interface DownloadListener {
    boolean onProgress(int taskId, int id);
    void onFinish();
    void onStart();
    void onStop();
    void onCancel2();
    void onIntentResult(Intent intent, int id);
    void saveState(Bundle out);
    void restoreState(Bundle in);
    void onLowMemory();
}
