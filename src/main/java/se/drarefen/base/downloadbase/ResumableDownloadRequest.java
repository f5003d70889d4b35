/*
 * Downloads into a file in byte ranges, starting from the file's current length so that an
 * interrupted transfer continues. createRequest sends a Range header from startOffset, begin adds
 * the bytes of the finished pass to startOffset, and checkStorage tells the thread's loop whether
 * another pass is needed.
 */
package se.drarefen.base.downloadbase;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class ResumableDownloadRequest extends DownloadTask {
	
	protected HttpGet rangeGet;
	protected boolean firstRun;
	protected boolean resumable;

		public ResumableDownloadRequest(String aPath,
				final TaskListener requestListener,
				int flags) {
			super(aPath, requestListener, flags);
			rangeGet = null;
			firstRun = true;
			File partialFile = new File(aPath);
			resumable = true;
			startOffset = (int) partialFile.length();
		}
	
		
		@Override
		public final HttpUriRequest createRequest(Uri fixedUri) {
			

			rangeGet = new HttpGet(fixedUri.toString());
			String requestRange;
			if (resumable) {
				if (retryDelay != 0) {
					// Example: startOffset 1000, retryDelay 500 and total 1200 give an end of
					// 1500, clipped to 1200, so the header is bytes=1000-1199.
					int endOffset = startOffset + retryDelay;
					if (total > 0 && endOffset >= total) {
						endOffset = total;
					}
					requestRange = "bytes=" + String.valueOf(startOffset) + "-" +
					                String.valueOf(endOffset - 1);
				} else {
					requestRange = "bytes=" + String.valueOf(startOffset) + "-";
				}
				
				rangeGet.setHeader("Range", requestRange);
			}
		
			return rangeGet;
		}


		@Override
		public final void begin() {
			startOffset += downloaded;
		}


		@Override
		public final boolean canStart() {
			return rangeGet == null;
		}


		@Override
		public final boolean checkStorage(Context serviceContext) {
			if (!resumable)  {
				if (firstRun) {
					firstRun = false;
					return true;
				} else {
					return false;
				}
			} else {
				downloaded = 0;
				// Once startOffset reaches total, the task state is reset; it runs again, under a
				// new path, only when the listener reports an abort.
				if (startOffset < total) {
					return true;
				}
				total = Integer.MAX_VALUE;
				// reset task status
				startOffset = 0;
				retryCount = 0;
				retryDelay = 0;
				if (listener.isAborted()) {
					rangeGet = null;
					path = DownloadService.plrFileName(path);
					return true;
				} else {
					return false;
				}
			}
		}


		@Override
		public final void onFinished() {
			rangeGet = null;
		}

}
