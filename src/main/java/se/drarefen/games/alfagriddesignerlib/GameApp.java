/*
 * Application object holding the app and system language codes, one lazily created PuzzleSettings
 * session, a bitmap cache, a per-install id and the speech setting. pauseSession, stopSession and
 * handleSessionResult write the languages plus one part of the session into a Bundle.
 * restoreSession, resumeSession and startSession rebuild a session from a Bundle, but only while
 * none exists. The id and speech flag live in private shared preferences, read and written under
 * DownloadManager.LOCK.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipFile;

import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.DownloadTask;
import se.drarefen.base.downloadbase.DownloadApplication.ContentStreamSource;
import se.drarefen.base.downloadbase.DownloadApplication.StreamSource;
import se.drarefen.base.downloadbase.DownloadApplication.ZipStreamSource;
import se.drarefen.games.alfagrid.GameApplication;

public class GameApp extends GameApplication
		implements SelectGameGroupActivity.GroupLabelSource {
	/**
	 * Keyed by caller-chosen names, not by uri; entries stay until releaseBitmap or clearBitmaps
	 * recycles them.
	 */
	final
	HashMap<String, Bitmap> bitmapCache;
	
	protected String systemLanguage;
	protected String appLanguage;

	protected String menuLanguage;

	protected boolean initialized;
	
	protected PuzzleSettings session2;
	
	protected final Random random;
	
	private static String uniqueId;
	private boolean ttsLoaded;
	
	protected final boolean metricUnits;
	public GameApp() {
		super();
		initialized = false;
		metricUnits = true;
		speechEnabled = false;

		bitmapCache = new HashMap<String, Bitmap>(3);
		
		systemLanguage = null;
		appLanguage = null;
		
		session2 = null;
		random = new Random();
	}

	/**
	 * Positive ids add a fragment, so id 7 appends #hlpid7; zero or negative ids add none.
	 */
	public static Uri getHelpUri(int id) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://m.gamestudio.example/app/awp/manual/");
		if (id > 0) {
			sb.append("#hlpid").append(id);
		}
		return Uri.parse(sb.toString());
	}
	
	/**
	 * Loaded once per process under DownloadManager.LOCK. When preferences hold no id, a random
	 * UUID is stored with a synchronous commit, so later calls and later processes see the same
	 * value.
	 */
	public final static String getUniqueId(final Context cx) {
		synchronized(DownloadManager.LOCK) {
			if (null == uniqueId) {
				final SharedPreferences pre = cx.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE);
				uniqueId = pre.getString("uniqueid", null);
				if (null == uniqueId) {
					uniqueId = UUID.randomUUID().toString();
					final SharedPreferences.Editor edit = pre.edit();
					edit.putString("uniqueid", uniqueId);
					edit.commit();
				}
			}
		}
		return uniqueId;	
	}
	
	/**
	 * Reads the preference once per instance, falling back to the current field; later calls
	 * return the field, which setSpeechEnabled keeps in step.
	 */
	private boolean loadTtsEnabled(final Context cx) {
		synchronized(DownloadManager.LOCK) {
			if (!ttsLoaded) {
				final SharedPreferences pre = cx.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE);
				speechEnabled= pre.getBoolean("tts_enable", this.speechEnabled);
				ttsLoaded = true;
			}
		}
		return speechEnabled;
	}

	protected final Bitmap loadImage(Context cx, Uri uri) {
		Bitmap bitmap = null;
		if (null != uri) {
			bitmap = loadBitmap(cx, "IMAGE", uri, 0, 0, true);
		}
		return bitmap;
	}

	/**
	 * A bitmap cached under key is returned whatever uri is passed, so a new image needs
	 * releaseBitmap(key) first. A uri that maps to a file is read as a zip archive, any other
	 * through the content resolver. Failure to open or decode returns null without caching, so a
	 * later call retries; the archive is closed either way.
	 */
	protected final Bitmap loadBitmap(Context cx, String key, Uri uri, int width, int height, boolean scale) {
		Bitmap bitmap = bitmapCache.get(key);
		if (null == bitmap) {
			ZipFile zip = null;
			StreamSource streams;
			try {
				File file = PuzzleSettings.fileFromUri(uri);
				if (null != file) {
					zip = new ZipFile(file);
					streams = new ZipStreamSource(zip);
				} else {
					streams = new ContentStreamSource(cx.getContentResolver());
				}				
			} catch (IOException e1) {
				return null;
			}
			
			try {
				bitmap = decodeBitmap(cx, streams, uri, width, height, scale);
				if (null != bitmap) {
					bitmapCache.put(key, bitmap);
				}
			} catch (IOException e) {		
				// ignore, returning null
			} finally {
				if (null != zip) {
					try {
						zip.close();
					} catch (IOException e) { /*ignoring*/ }
				}
			}
		}
		return bitmap;
	}

	/**
	 * index is a string resource id.
	 */
	@Override
	public final String getLabelFor(int index) {
		return this.getString(index);
	}

	/**
	 * Uses the same keys as saveLanguages, so restoreLanguages can read these extras back.
	 */
	public final void putLanguageExtras(Intent launchIntent) {
		launchIntent.putExtra("se.drarefen.app_lang", this.appLanguage);
		launchIntent.putExtra("se.drarefen.app_systemlang", this.systemLanguage);
	}

	public final void saveState(Bundle state) {
		saveLanguages(state);
		if (null != session2) {
			session2.saveToBundle(state);
		}
	}
	
	/**
	 * Does nothing when a session exists or state is null.
	 */
	public final void restoreSession(Bundle state, int tabStart) {
		if (null == this.session2 && null != state) {
			restoreLanguages(state);

			session2 = PuzzleSettings.create(random, this.systemLanguage);
			session2.readWordStore(state, tabStart, null);
		}
	}
	
	public final void releaseBitmap(String key) {
		Bitmap bitmap = bitmapCache.remove(key);
		if (null != bitmap) {
			bitmap.recycle();
		}
	}

	/**
	 * resultMode picks the mark sheet, otherwise the grid sheet, as in startSession.
	 */
	public final void handleSessionResult(boolean resultMode, Bundle output) {
		saveLanguages(output);

		if (null != session2) {
			PuzzleSettings session = session2;
			session.writeLangToBundle(output);
			if (resultMode) {
				session.writeMarkSheetBundle(output);
			} else {
				session.writeGridSheetBundle(output);
			}
		}
	}

	/**
	 * Runs once per instance; later calls return false. Languages come from resources, then saved
	 * state overrides them, and a given state replaces any existing session. Returns true when the
	 * store holds no games.
	 */
	public final boolean initialize(Context cx, Bundle state) {
		boolean firstRun = false;
		if (!initialized) {
			getUniqueId(cx);
			this.systemLanguage = cx.getString(R.string.languagecode);
			this.appLanguage = this.systemLanguage;
			this.menuLanguage = this.getString(R.string.menu_chosen_language);
			initLanguage(cx);

			if (null == session2 || null != state) {
				this.session2 = PuzzleSettings.create(random, this.systemLanguage);
			}
			if (null != state) {
				restoreLanguages(state);
			}
			session2.restoreFromBundle(state, null);
			firstRun = (store.games.size() == 0);
			initialized = true;
		}
		return firstRun;
	}

	/**
	 * Keys missing from state leave the languages null.
	 */
	public final void restoreLanguages(Bundle state) {
		appLanguage = state.getString("se.drarefen.app_lang");
		systemLanguage = state.getString("se.drarefen.app_systemlang");	
	}

	public final void startSession(boolean resultMode, Bundle state) {
		if (null == this.session2 && null != state) {
			restoreLanguages(state);
			this.session2 = PuzzleSettings.create(random, this.systemLanguage);
			PuzzleSettings session = session2;
			if (resultMode) {
				session.readMarkSheet(state, null);
			} else {
				session.readGridSheet(state, null);
			}
		}
	}

	@Override
	public final DownloadTask createRequest(String uri, DownloadTask.TaskListener listener,	int taskId, String request, boolean logout) {
		return new UploadTask(uri, listener, taskId, request, logout);
	}
	
	@Override
	public final boolean isSpeechEnabled(Context ctx) {
		return loadTtsEnabled(ctx);
	}
	/**
	 * The preference is committed synchronously under the lock before the field changes, then the
	 * backup service is told data changed.
	 */
	@Override
	public final void setSpeechEnabled(Context cx, boolean enable) {
		synchronized(DownloadManager.LOCK) {
			final SharedPreferences pre = cx.getSharedPreferences("PREF_SHARED", Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = pre.edit();
			edit.putBoolean("tts_enable", enable);
			edit.commit();
			this.speechEnabled = enable;
		}
		new BackupManager(cx).dataChanged();
	}

	final public void saveLanguages(Bundle state) {
		state.putString("se.drarefen.app_lang", appLanguage);
		state.putString("se.drarefen.app_systemlang", systemLanguage);
	}
	
	@Override
	public final String getBaseUrl() {
		return serverUrl("http://www.gamestudio.example/it/games/alfagriddesigner/");
	}

	public final void pauseSession(Bundle output) {		
		saveLanguages(output);
		
		if (null != session2) {
			PuzzleSettings session = session2;
			session.writeLangToBundle(output);
			session.writeWordStoreBundle(output);
		}
	}

	public final void stopSession(Bundle output) {		
		saveLanguages(output);
		
		if (null != session2) {
			PuzzleSettings session = session2;
			session.writeLangToBundle(output);
			session.writeWordListsBundle(output);
		}
	}
	
	public final void resumeSession(Bundle state) {
		if (null == this.session2 && null != state) {
			restoreLanguages(state);
			this.session2 = PuzzleSettings.create(random, this.systemLanguage);
			session2.readWordLists(state, null);
		}
	}

	/**
	 * Unlike the other rebuild paths, languages are not restored; only the grid sheet is read.
	 */
	public final void exportSummary(Bundle bundle) {
		if (this.session2 == null && bundle != null) {
			this.session2 = PuzzleSettings.create(random, this.systemLanguage);
			StringBuilder key = new StringBuilder(40);
			session2.gridSheet.readFromBundle(bundle, key, null);
		}
	}

	/**
	 * Recycles every cached bitmap, so none handed out earlier may be drawn afterwards.
	 */
	public final void clearBitmaps() {
		for(Bitmap bitmap : bitmapCache.values()) {
			bitmap.recycle();
		}
		bitmapCache.clear();
	}
	
	/**
	 * Both language getters return null until initialize or restoreLanguages sets them.
	 */
	@Override
	public final String getDefaultLanguage() {
		return systemLanguage;
	}
	@Override
	public final String getChosenLanguage() {
		return appLanguage;
	}
}
