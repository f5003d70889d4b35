/*
 * Single-method contract for starting an intent from an activity with requestCode.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.content.Intent;

public interface ActivityLauncher {
	
	void launch(Activity activity, Intent intent, int requestCode);
}
