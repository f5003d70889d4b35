package se.drarefen.base.downloadbase;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class DownloadTask {
	public static final class AbortException extends IOException {
	}

	public static interface TaskListener {
		boolean checkProgress(int arg1, int arg2);

		void onContentType(String arg1);

		void onFinish(boolean arg1, int arg2, IOException arg3);

		Uri getUri();

		boolean isAborted();
	}


	public abstract void onFinished();
	public void onDone(){}
	// Returns the total size after the '/' of a Content-Range header, or 0.
	private static int parseContentRangeTotal(HttpResponse arg7) {
		// Example: "bytes 100-199/1000" gives 1000, and spaces after '/' are skipped. The result
		// is 0 when the header is absent, has no '/' or has nothing after it.
		int v0;
		Header v0_1 = arg7.getFirstHeader("Content-Range");
		if (v0_1 != null) {
			String v1 = v0_1.getValue();
			int v0_2 = v1.indexOf(47);
			int v2 = v1.length();
			if (v0_2 >= 0) {
				if (v0_2 < v2) {
					++v0_2;
					do {
						if (v0_2 >= v2) {
							break;
						}

						if (v1.charAt(v0_2) != 32) {
							break;
						}

						++v0_2;
					}
					while (true);

					if (v0_2 < v2) {
						String v0_3 = v1.substring(v0_2);
						v0 = Integer.parseInt(v0_3);
						return v0;
					}
				}
			}

			v0 = 0;
			return v0;
		}

		v0 = 0;
		return v0;
	}

	protected HttpEntity entity;
	/**
	 * stage records the step in progress and is reported to onFinish as the point of failure.
	 */
	protected int stage;
	public String path;
	protected InputStream input;
	protected FileOutputStream output;
	public boolean completed;
	protected int contentLength;
	protected int downloaded;
	protected byte[] buffer;
	public final TaskListener listener;
	protected URL url;
	protected boolean finished;
	protected final int flags;
	protected int startOffset;
	protected int total;
	protected int retryDelay;
	protected int retryCount;

	public DownloadTask(String arg2, TaskListener arg3, int arg4) {
		super();
		this.stage = 0;
		this.path = arg2;
		this.listener = arg3;
		this.input = null;
		this.output = null;
		this.completed = false;
		this.entity = null;
		this.downloaded = 0;
		this.buffer = null;
		this.finished = false;
		this.flags = arg4;
		this.startOffset = 0;
		// Integer.MAX_VALUE means the total size is not known yet.
		this.total = 0x7FFFFFFF;
		this.retryDelay = 0;
		this.retryCount = 0;
	}

	public abstract HttpUriRequest createRequest(Uri arg1);
	public abstract boolean checkStorage(Context arg1) throws IOException;
	public abstract void begin();


	public final void finish(int arg2) {
		// 0 means report the current stage.
		if (arg2 == 0) {
			arg2 = this.stage;
		}

		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException v0) {
			} finally {
				this.input = null;
			}
		}

		if (this.output != null) {
			// An output still open means the file is incomplete, so it is deleted.
			new File(this.path).delete();
			try {
				this.output.close();
			} catch (IOException v0_1) {
			} finally {
				this.output = null;
			}
		}


		// Skipped when fail() has already reported.
		if (!this.finished && this.listener != null) {
			this.listener.onFinish(this.completed, arg2, null);
		}

	this.onDone();
	}

	// Allows at most 10 retries after timeouts.
	private boolean backOff() {
		// The delay starts at the downloaded byte count and halves each time, never below 5000:
		// with 40000 bytes it is 20000, 10000, 5000, 5000. The 11th call returns false.
		if (this.retryDelay == 0) {
			this.retryDelay = this.downloaded;
		}

		this.retryDelay /= 2;
		if (this.retryDelay < 5000) {
			this.retryDelay = 5000;
		}

		this.retryCount += 1;
		boolean v0 = this.retryCount <= 10 ? true : false;
		return v0;
	}

	private void fail(int arg5, IOException arg6) {
		// Order: drain the entity, call onFinished, close and delete the partial file, close
		// input, then notify; finished stops finish() from notifying again.
		this.stage = arg5;
		if (this.entity != null) {
			try {
				this.entity.consumeContent();
			} catch (IOException v0) {
			}
			this.entity = null;
		}

		this.buffer = null;
		this.onFinished();
		if (this.output != null) {
			try {
				this.output.close();
			} catch (IOException v0_1) {
			} finally {
				this.output = null;
			}

			new File(this.path).delete();
		}

		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException v0_2) {
			} finally {
				this.input = null;
			}

		}

		this.completed = false;
		if (this.listener != null) {
			this.listener.onFinish(this.completed, arg5, arg6);
		}

		this.finished = true;
	}

	// Performs one step of the download; returns false once the task is over.
	public final boolean transfer(AuthHttpThread arg19) {
		try {
			boolean v0 = false;
			// The request is sent only while canStart() is true; other calls just read.
			if (this.canStart()) {
				Uri v2;
				try {
					v2 = this.listener.getUri();
					this.url = new URL(v2.toString());
					this.stage = 10;
					arg19.prepareClient(v2, this.flags);
					HttpResponse v3 = arg19.execute(this
							.createRequest(v2));
					StatusLine v6 = v3.getStatusLine();
					int v5 = v6.getStatusCode();
					if (v5 != 200) {
						if (v5 != 206) {
							if (v5 == 416) {
								// a resumed file that is already complete
								if (this.startOffset > 0 && this.total == 0x7FFFFFFF) {
									this.total = this.startOffset;
									this.completed = true;
									this.buffer = null;
									this.onFinished();
								} else {
									this.entity = v3.getEntity();
									String v3_2 = v6.getReasonPhrase();
									IOException v5_3 = new IOException(
											v3_2);
									this.fail(this.stage, v5_3);
								}

							} else {
								this.entity = v3.getEntity();
								String v3_2 = v6.getReasonPhrase();
								IOException v5_3 = new IOException(
										v3_2);
								this.fail(this.stage, v5_3);
							}

							return v0;
						} else {
							this.entity = v3.getEntity();
							Header v7_1 = this.entity.getContentType();
							if (v7_1 != null) {
								String v9 = v7_1.getValue();
								this.listener.onContentType(v9);
							}

							this.input = this.entity.getContent();
							this.buffer = new byte[5000];
							this.stage = 13;
							this.contentLength = (int) this.entity
									.getContentLength();
							// For 206 the full size comes from Content-Range, not from this part's
							// length.
							this.total = DownloadTask
									.parseContentRangeTotal(v3);
							this.stage = 11;
							if (this.listener != null) {
								int v6_1 = this.startOffset;
								boolean v5_2 = this.listener.checkProgress(
										v6_1, this.total);
								if (!v5_2) {
									this.fail(20, null);
									return v0;
								}

							}

						}

					} else {
						this.entity = v3.getEntity();
						Header v7_1 = this.entity.getContentType();
						if (v7_1 != null) {
							String v9 = v7_1.getValue();
							this.listener.onContentType(v9);
						}

						this.input = this.entity.getContent();
						this.buffer = new byte[5000];
						this.stage = 13;
						this.contentLength = (int) this.entity
								.getContentLength();
						this.total = this.contentLength;
						// A 200 answer is the whole file even when a range was asked for, so it
						// replaces the bytes already stored instead of being appended to them.
						this.startOffset = 0;
						this.stage = 11;
						if (this.listener != null) {
							boolean v5_2 = this.listener.checkProgress(
									this.startOffset, this.total);
							if (!v5_2) {
								this.fail(20, null);
								return v0;
							}

						}

					}

				} catch (AbortException v8) {
					this.fail(20, null);
					return v0;
				} catch (SocketTimeoutException v0_1) {
					// A connection timeout with retries left ends this call with onFinished and
					// false, without reporting a failure.
					if (this.backOff()) {
						this.onFinished();
						return v0;
					}

					this.fail(this.stage, ((IOException) v0_1));
					throw v0_1;
				} catch (IOException v0_2) {
					this.fail(this.stage, v0_2);
					throw v0_2;
				}

			}

			if (this.input != null) {
				try {
					this.stage = 11;
					int v4 = this.input.read(this.buffer);
					if (v4 != -1) {
						this.downloaded += v4;
						if (this.listener != null) {
							int v10 = this.startOffset;
							int v11 = this.downloaded;
							v10 += v11;
							int v11_1 = this.total;
							// Progress counts from the resume offset: with startOffset 1000 and
							// 500 bytes read it reports 1500.
							if (!this.listener.checkProgress(v10, v11_1)) {
								this.fail(20, null);
								return false;
							}

						}

						if (this.output == null) {
							this.stage = 15;
							String v10_1 = this.path;
							int v11_2 = this.startOffset;
							// Opened on the first data; append mode when resuming keeps the bytes
							// already on disk.
							this.output = new FileOutputStream(v10_1,
									v11_2 > 0);
						}

						this.stage = 16;
						this.output.write(this.buffer, 0, v4);
					}

					// Done when the expected length is reached, or when the length is unknown (-1)
					// and the stream ends.
					if (this.downloaded == this.contentLength
							|| this.contentLength == -1 && v4 == -1) {
						this.stage = 12;
						this.input.close();
						this.input = null;

						if (this.output != null) {
							this.stage = 17;
							this.output.close();
							this.output = null;
						}

						this.stage = 1;
						this.completed = true;
						if (this.entity != null) {
							this.entity.consumeContent();
							this.entity = null;
						}

						this.buffer = null;
						this.onFinished();
						return false;
					}
					// A stream that ends before the expected length fails, as no later read brings more.
					if (v4 == -1) throw new IOException("Premature end of body");

				} catch (SocketTimeoutException v0_3) {
					// A read timeout with retries left returns true, keeping the stream for the
					// next call.
					if (!this.backOff()) {
						this.fail(this.stage, ((IOException) v0_3));
						throw v0_3;
					}

				} catch (IOException v0_4) {
					this.fail(this.stage, v0_4);
					throw v0_4;
				}
			}

			return true;
		} catch (Throwable v0_5) {
			// Lets checked exceptions escape although transfer declares none; the IOExceptions
			// thrown above have already gone through fail().
			throw DownloadTask.<RuntimeException>sneakyThrow(v0_5);
		}
	}

	public abstract boolean canStart();

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the throwable is thrown unchanged; the RuntimeException return
		// type lets callers write throw.
		throw (T) thrown;
	}
}
