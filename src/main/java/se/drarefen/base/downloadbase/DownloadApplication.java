/*
 * Supplies the shared application state for archive downloads and bitmap loading. Bitmaps are read
 * through a StreamSource that loadBitmap picks: the content resolver, the expansion zip or the
 * bundled assets. Zip and asset entries are addressed by a jar URI whose part after '!' is the
 * entry path. decodeBitmap can read the image bounds first to pick a sample size. Sessions are
 * reference-counted ArchiveTasks: openSession and getSession acquire one, and releaseSession drops
 * a reference, swapping in a fresh default session from resetSession when the current one reaches
 * zero. Finished downloads go through notifyFinished, which queues the result in the store,
 * informs the listener and saves the index. onCreate must run before the other instance methods,
 * because it creates engine, store and the default session they use.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>Application base for file archive downloads.</p>
 * 
 * <p>Holds the download store, the current {@link ArchiveTask} session
 * and the download listener, and decodes bitmaps from assets,
 * expansion zip files or content URIs.</p>
 */
public abstract class DownloadApplication extends Application {
	
	/**
	 * Opens the image named by a URL; decodeBitmap calls it a second time when the first stream
	 * cannot be rewound after the bounds pass.
	 */
	public interface StreamSource {
		InputStream open(Uri url) throws IOException;
	}

	public static final class ContentStreamSource implements StreamSource {
	    final ContentResolver resolver;
	    
	    public ContentStreamSource(ContentResolver resolver) {
	        this.resolver = resolver;
	    }
	    
        @Override
        public final InputStream open(Uri url) throws FileNotFoundException {
            return resolver.openInputStream(url);
        }
	}
	
	/**
	 * Every failure ends as a FileNotFoundException: no '!' in the URL, no such entry, or an
	 * IOException while opening the entry. decodeBitmap turns that exception into a null bitmap.
	 */
	public static final class ZipStreamSource implements StreamSource {
	    final ZipFile zipFile;
	    
	    public ZipStreamSource(ZipFile zipFile) {
	        this.zipFile = zipFile;
	    }

        @Override
        public final InputStream open(Uri url) throws FileNotFoundException {
            final String entryPath = getEntryPath(url);
            if (entryPath != null) {
                ZipEntry entry = zipFile.getEntry(entryPath);
                if (entry != null)
                try {
                    return zipFile.getInputStream(entry);
                } catch (IOException e) {
                    // throw away
                }
            }
            throw new FileNotFoundException(entryPath);
        }
	}
	
	public static final class AssetStreamSource implements StreamSource {
	    final AssetManager assets;
	    
	    public AssetStreamSource(AssetManager assets) {
	        this.assets = assets;
	    }
	    
        @Override
        public final InputStream open(Uri url) throws IOException {
            final String entryPath = getEntryPath(url);
            // Without a '!' there is no entry path, so the asset is reported as not found instead
            // of being opened with null.
            if (entryPath == null) {
                throw new FileNotFoundException(url.toString());
            }
            return assets.open(entryPath);
        }
	}

	/**
	 * Decodes from input stream to bitmap.
	 * 
	 * @param serviceContext running service context
	 * @param source stream source to read the image from
	 * @param url location of the image
	 * @param reqWidth expected width, or 0 if original dimensions are expected
	 * @param reqHeight expected height, or 0 if original dimensions are expected
	 * @param allowSDRAM subsample image until it fits in half of the memory class
	 * @return bitmap 'null' if the file is missing, else the decoded, possibly subsampled image
	 */
	public static Bitmap decodeBitmap(Context serviceContext, StreamSource source, Uri url,
                                      int reqWidth, int reqHeight, boolean allowSDRAM) throws IOException {
		// open stream
		InputStream imageStream = null;
		// Only a not-found error from the source becomes a null return; other IOExceptions reach
		// the caller. The stream is closed in both cases.
		try {
			imageStream = source.open(url);
			// Construct the BitmapFactory options for bitmap decoding
			boolean scale = allowSDRAM;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds are read first when both target sizes are given or memory-based scaling is
			// asked for; with neither, the image is decoded in one pass with default options.
			if ((reqWidth != 0 && reqHeight != 0) || scale) {
				// get original dimensions only
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageStream, null, opts);
				// The bounds pass consumes the stream, so it is rewound when possible; otherwise
				// it is closed and set to null so that it is reopened from the source before the
				// real decode.
				if (imageStream.markSupported()) {
				    try {
				        imageStream.reset();
				    } catch (IOException e) {
				        // rewind failed, reopen below
				        try {
                            imageStream.close();
                        } catch (IOException e2) {}
				        imageStream = null;
				    }
				} else {
				    try {
                        imageStream.close();
                    } catch (IOException e) {}
				    imageStream = null;
				}
				final int actualWidth = opts.outWidth;
				final int actualHeight = opts.outHeight;
				int reScale;
				int scaleFactor;
				if (scale) {	
					// Estimates four bytes per pixel. Example: 2000 x 2000 needs 16,000,000 bytes;
					// a memory class of 16 gives allowMem 8,388,608, one halving gives 8,000,000,
					// so the sample size is 2.
					int needMem = actualWidth * actualHeight * 4;
					
					int allowMem =(((ActivityManager)serviceContext.getSystemService(
							Context.ACTIVITY_SERVICE)).
							getMemoryClass()
							* 1048576) / 2;
					
					reScale = 1;
					while(needMem > allowMem) {
						needMem /= 2;
						reScale *= 2;
					}
					
					scaleFactor = reScale;
				} else {
					// Reached only when both requested sizes are nonzero, so there is no division
					// by zero. Example: 800 x 600 into 100 x 100 gives min(8, 6) = 6.
					scaleFactor = Math.min(actualWidth / reqWidth, actualHeight / reqHeight);
				}
				
				// Set insample size
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scaleFactor;
				opts.inPurgeable = true;
				
				// Reopens only when the rewind path above discarded the stream.
				if (imageStream == null) {
					imageStream = source.open(url);
				}
			}
			
			// Make actual bitmap
			Bitmap finalBitmap = BitmapFactory.decodeStream(imageStream, null, opts);
			
			return finalBitmap;
		} catch (FileNotFoundException ex) {
			// missing file yields no bitmap
		} finally {
			// close file stream
			if (imageStream != null) {
				try {
					imageStream.close();
				} catch (IOException e) {}
			}
		}
		
		return null;
	}

	public static Bitmap loadBitmap(final String fileName, Context context,
                                    AssetManager assets, ZipFile expansionZip,
                                    int reqWidth, int reqHeight) throws IOException {
	    // A non-null content URI means the file is read through the content resolver; otherwise
	    // the expansion zip is used when present, then the bundled assets.
	    Uri url = GameVariant.contentUri(fileName);
	    final StreamSource sourceStream;
	    if (url != null) {
	        sourceStream = new ContentStreamSource(context.getContentResolver());
	    } else {
	        final String jarName;
	        if (expansionZip != null) {
	            sourceStream = new ZipStreamSource(expansionZip);
	            jarName = expansionZip.getName();
	        } else {
	            sourceStream = new AssetStreamSource(assets);
	            // Asset lookups read only the part after '!', so the jar name just has to fill the
	            // URI.
	            jarName = "unused";
	        }
	        url = buildJarUri(jarName, fileName);
	    }
	    
	    // allowSDRAM is false here, so images are subsampled only when both requested sizes are
	    // nonzero.
	    return decodeBitmap(context, sourceStream, url,
                            reqWidth, reqHeight, false);
	}
	
	public static Uri buildJarUri(final String jarName, final String entryPath) {
        return Uri.parse("jar:file://" + jarName + "!" + entryPath);
	}
	
	
	/**
	 * Returns everything after the first '!', which is empty when '!' ends the string, and null
	 * when there is no '!'.
	 */
	public static String getEntryPath(final Uri url) {
	    final String jarUri = url.toString();
		final int sepIdx = jarUri.indexOf('!');
		if ((sepIdx >= 0) && (sepIdx < jarUri.length())) {
			return jarUri.substring(sepIdx + 1);
		} else {
			return null;
		}
	}
	
	public static interface DownloadListener {
		public void onProgress(String tag, int downloaded, int total);
		public void finishAll();
		public void cancelAll();
		public void onIntentResult(Intent intent);
	}
	
	protected String currentFile = null;
	protected boolean languageSet = false;
	protected DownloadListener listener = null;
	
	public GameVariant engine;
	public DownloadManager store = null;
	protected ArchiveTask session = null;
	protected int pendingCount = 0;
	
   /**
    * Builds the default session with createSession, starts it with engine and no download, and
    * acquires it once so that it holds its own reference.
    */
   private ArchiveTask resetSession() {
     final ArchiveTask task = createSession();
     task.execute(this, engine, null, null, null);
     task.acquire();
     return task;
   }
    
	public final ArchiveTask getSession(Context sessionContext,
	                                    final DownloadInfo sessionDownload) {
		// When the current session is the default one built on engine, the languages are loaded
		// once and a session is opened for the requested download. Otherwise the existing session
		// gains another reference. Both paths return an acquired session, which callers hand back
		// through releaseSession.
		if (session.config == engine) {
			initLanguage(sessionContext);
			return openSession(sessionDownload, null);
		} else {
			session.acquire();
			return session;
		}
	}
	
	public final ArchiveTask openSession(final DownloadInfo sessionDownload,
                                         Bundle seedOptions) {
		// The old session is released before it is replaced. If that drops it to zero, the field
		// points to a fresh default session, which also stays current when the store has no
		// variant for this download.
		if (session != null) {
			releaseSession(session, true);
		}
		final GameVariant archive = store.getVariant(sessionDownload.getUrl(),
				                                      sessionDownload.getFileName());
		if (archive != null) {
			session = store.createTask(this, archive, sessionDownload,
					                     seedOptions);
		}
		session.acquire();
		return session;
	}

    /**
     * store.updateFromAssets runs at most once per application instance.
     */
    public final void initLanguage(Context localeContext) {
		if (!languageSet) {
			final String initLang = localeContext.getString(
					Resources2.StringRes.languagecode);
			store.updateFromAssets(getAssets(), initLang);
			languageSet = true;
		}
    }
	
    public final void notifyProgress(final DownloadService.DownloadJob x,
                                     int pos, int total) {
    	DownloadListener m;
    	// The listener is read under the lock but called outside it, so setListener can swap it
    	// without waiting on a callback.
    	synchronized(this) {
    		m = listener;
    	}
    	if (m != null) {
    		m.onProgress(x.id, pos, total);
    	}
    }
    
    public final void releaseSession(ArchiveTask layout, boolean externalRef) {
		if (layout != null) {
			// prepare returns the remaining open count. Only the current session is replaced when
			// that count reaches zero, so releasing an older session leaves the field alone.
			final int openCount = layout.prepare(externalRef);
			if (openCount == 0 && layout == session) {
				session = resetSession();
			}
		}
    }
    
	public final boolean notifyFinished(final DownloadService.DownloadJob x,
			                            boolean result, int actionCode,
			                            IOException exception,
			                            boolean cleanupOnly) {
		initLanguage(this);
		// This count, taken before the result is queued, is compared below with a second count
		// taken afterwards.
		final int locked = countLocked();
		// A failed download never forces a purge. A successful one does when store.enqueueRequest
		// rejects it.
		boolean forcePurge = result ?
				                   !store.enqueueRequest(x, getString(
						                                Resources2.StringRes.languagecode)) :
				                   false;
		// A membership check whose answer unlocks members-only groups confirms the address; it is
		// kept for the next time.
		if (result && countLocked() < locked && x.uri.getPath().endsWith("checku.php")) {
			currentFile = x.uri.getQueryParameter("user");
			getSharedPreferences("se.drarefen.alfagrid", MODE_PRIVATE).edit().putString("se.drarefen.alfagrid.username", currentFile).commit();
		}
		
		DownloadListener m;
		synchronized(this) {
			m = listener;
		}
		if (m != null) {
			// A forced purge cancels every download, saves the index and returns false, skipping
			// the cleanup below. Without a listener the purge flag still makes the method return
			// false.
			if (forcePurge) {
				m.cancelAll();
				try {
					store.saveIndex();
				} catch (IOException e) {
					// throw away
				}
				return false;
			} else {
				// The result intent always carries the id, file name and success flag; the action
				// code is added only on failure, and the exception text only when one was given.
				Intent intent = new Intent(); 
				intent.setData(x.uri);
				intent.setAction("maskfot.games.alfagrid.Download.finish");
				intent.putExtra("se.drarefen.alfagrid.ID", x.id);
				intent.putExtra("se.drarefen.alfagrid.filename", x.fileName);
				intent.putExtra("se.drarefen.alfagrid.result", result);
				if (exception != null) {
					intent.putExtra("se.drarefen.alfagrid.exception", exception.toString());
				}
				if (!result) {
					intent.putExtra("se.drarefen.alfagrid.actionCode", actionCode);
				}
				m.onIntentResult(intent);
			}
		}
		// Cleanup-only calls skip the index save. finishAll is sent only when saveIndex returns
		// true and a listener is set.
		if (!cleanupOnly) {
			try {
				if (store.saveIndex()) {					
					if (m != null) {
						m.finishAll();
					} else if (result && x.id.equals("se.drarefen.alfagrid.LIST")) {
					}
				}
			} catch (IOException e) {
				// throw away
			}
			if (m == null && actionCode != 20) {
				x.id.equals("se.drarefen.alfagrid.LIST");
			}
		}
		return !forcePurge;
	}
	
	/**
	 * Counts games whose isOutdated is true; notifyFinished compares two such counts.
	 */
	private int countLocked() {
		int locked = 0;
		for (Game game : store.games.values())
			if (game.isOutdated())
				locked++;
		return locked;
	}

	public final void setListener(DownloadListener m) {
		synchronized(this) {
			listener = m;
		}
	}
	
	public final boolean hasCurrentFile() {
		return currentFile != null;
	}
	
	public final String getCurrentFile() {
		return currentFile;
	}
	
	// override these methods
	
	public abstract GameVariant createStore(final Game game);
	
	public abstract ArchiveTask createSession();

	public static void appendSubscribePath(StringBuilder url) {
		url.append("subscribe.php");
	}
	
	public static String getCharsetName() {
		return "latin1";
	}
	
	public int getConcurrency() {
		return 1;
	}
	
	public DownloadTask createRequest(final String requestFile,
			                          DownloadTask.TaskListener taskListener, int flags, String postFileName,
			                          boolean deletePost) {
		return null;
	}
	
	public se.drarefen.base.downloadbase.DownloadListener createDialog(int actionCode, Activity dialogActivity,
			                           int optionFlags) {
		return null;
	}
	
	public final String getMarketUrl() {
		StringBuilder url = new StringBuilder(getPackageName());
		url.insert(0, "market://details?id=");
		return url.toString();
	}
	
	public String getBaseUrl() {
		return serverUrl("http://www.downloads.example/it/games/alfagrid/");
	}

	/** The setting (system property) se.drarefen.alfagrid.server, e.g. http://127.0.0.1:8099, replaces the host of a server URL. */
	public static String serverUrl(String url) {
		String server = System.getProperty("se.drarefen.alfagrid.server");
		return server == null ? url : server + url.substring(url.indexOf('/', "http://".length()));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// engine must exist before resetSession, which starts the default session with it. The
		// user name restored last is the one notifyFinished stores after a successful membership
		// check.
		engine = createStore(null);
		store = new DownloadManager(this, getFilesDir(), getAssets(),
				                    getBaseUrl());
		session = resetSession();
		currentFile = getSharedPreferences("se.drarefen.alfagrid", MODE_PRIVATE).getString("se.drarefen.alfagrid.username", null);
	}
}
