/*
 * Base for archive-processing work: subclasses implement prepare and execute, and acquire counts
 * users under the object's lock.
 */
package se.drarefen.base.downloadbase;

import android.content.Context;
import android.os.Bundle;

import java.util.zip.ZipFile;

public abstract class ArchiveTask {
	
	public volatile int refCount;
	public GameVariant config;

	public ArchiveTask() {
		refCount = 0;
		config = null;
	}
  
	public abstract int prepare(boolean firstLoad);
	public abstract void execute(Context context, GameVariant config, DownloadInfo info, ZipFile zipFile, Bundle inProgressData);
	/**
	 * Synchronized so concurrent callers each get a distinct new count.
	 */
	public synchronized final int acquire() {
		return ++refCount;
	}
}
