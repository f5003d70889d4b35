/*
 * Drives one HTTP download as a series of steps. Each call to transfer either sends the request,
 * when canStart allows it, or reads up to 5000 bytes from the response and writes them to the file
 * at path, appending when resuming from startOffset. Subclasses supply the request, the start
 * condition and the onFinished hook. The listener supplies the URI, sees the content type and
 * progress, may cancel through checkProgress, and hears the outcome through onFinish. stage
 * records how far a step got, and fail and finish close open streams and delete a partly written
 * file.
 */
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
	/**
	 * Caught during the request step and turned into a fail with stage 20 and no error.
	 */
	public static final class AbortException extends IOException {
	}

	public static interface TaskListener {
		boolean checkProgress(int position, int total);

		void onContentType(String contentType);

		void onFinish(boolean completed, int stage, IOException error);

		Uri getUri();

		boolean isAborted();
	}


	public abstract void onFinished();
	public void onDone(){}
	// Returns the total size after the '/' of a Content-Range header, or 0.
	private static int parseContentRangeTotal(HttpResponse response) {
		int total;
		// Worked example: "bytes 0-99/1234" gives 1234. A value with no '/' or nothing after the
		// spaces following it gives 0, and a non-numeric total such as "*" makes parseInt throw.
		Header header = response.getFirstHeader("Content-Range");
		if (header != null) {
			String value = header.getValue();
			int pos = value.indexOf(47);
			int length = value.length();
			if (pos >= 0) {
				if (pos < length) {
					++pos;
					do {
						if (pos >= length) {
							break;
						}

						if (value.charAt(pos) != 32) {
							break;
						}

						++pos;
					}
					while (true);

					if (pos < length) {
						total = Integer.parseInt(value.substring(pos));
						return total;
					}
				}
			}

			total = 0;
			return total;
		}

		total = 0;
		return total;
	}

	protected HttpEntity entity;
	/**
	 * Step reached so far: 10 while requesting, 11 while reading, 15 opening the file, 16 writing,
	 * 12 and 17 closing the streams, 1 when done. A failure passes this value on, and a cancel
	 * passes 20.
	 */
	protected int stage;
	public String path;
	protected InputStream input;
	protected FileOutputStream output;
	public boolean completed;
	/**
	 * Length from the entity, -1 when unknown. The download ends when downloaded reaches it, or at
	 * end of stream when it is -1.
	 */
	protected int contentLength;
	protected int downloaded;
	protected byte[] buffer;
	public final TaskListener listener;
	protected URL url;
	protected boolean finished;
	protected final int flags;
	/**
	 * Bytes already on disk before this request. Progress adds downloaded to it, and a value above
	 * 0 opens the file in append mode.
	 */
	protected int startOffset;
	/**
	 * Starts at Integer.MAX_VALUE as an unknown total. A 416 answer with that value still in place
	 * counts as an already complete file.
	 */
	protected int total;
	protected int retryDelay;
	protected int retryCount;

	public DownloadTask(String path, TaskListener listener, int flags) {
		super();
		this.stage = 0;
		this.path = path;
		this.listener = listener;
		this.input = null;
		this.output = null;
		this.completed = false;
		this.entity = null;
		this.downloaded = 0;
		this.buffer = null;
		this.finished = false;
		this.flags = flags;
		this.startOffset = 0;
		this.total = Integer.MAX_VALUE;
		this.retryDelay = 0;
		this.retryCount = 0;
	}

	public abstract HttpUriRequest createRequest(Uri uri);
	public abstract boolean checkStorage(Context context) throws IOException;
	public abstract void begin();


	/**
	 * A stage of 0 means the task's own stage is used. An open output file is deleted since it is
	 * unfinished, and the listener hears onFinish only if fail has not already told it.
	 */
	public final void finish(int stage) {
		if (stage == 0) {
			stage = this.stage;
		}

		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException ignored) {
			} finally {
				this.input = null;
			}
		}

		if (this.output != null) {
			new File(this.path).delete();
			try {
				this.output.close();
			} catch (IOException ignored) {
			} finally {
				this.output = null;
			}
		}


		if (!this.finished && this.listener != null) {
			this.listener.onFinish(this.completed, stage, null);
		}

	this.onDone();
	}

	// Allows at most 10 retries after timeouts.
	private boolean backOff() {
		// The first delay is half the bytes downloaded so far, and each later call halves it
		// again, never below 5000. With 40000 bytes this gives 20000, 10000, 5000, 5000, and with
		// 0 bytes it gives 5000.
		if (this.retryDelay == 0) {
			this.retryDelay = this.downloaded;
		}

		this.retryDelay /= 2;
		if (this.retryDelay < 5000) {
			this.retryDelay = 5000;
		}

		this.retryCount += 1;
		return this.retryCount <= 10 ? true : false;
	}

	/**
	 * Ends the task as failed. It releases the entity, calls onFinished, closes and deletes any
	 * partial output, reports completed false with the error, and sets finished so a later finish
	 * does not report again.
	 */
	private void fail(int stage, IOException error) {
		this.stage = stage;
		if (this.entity != null) {
			try {
				this.entity.consumeContent();
			} catch (IOException ignored) {
			}
			this.entity = null;
		}

		this.buffer = null;
		this.onFinished();
		if (this.output != null) {
			try {
				this.output.close();
			} catch (IOException ignored) {
			} finally {
				this.output = null;
			}

			new File(this.path).delete();
		}

		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException ignored) {
			} finally {
				this.input = null;
			}

		}

		this.completed = false;
		if (this.listener != null) {
			this.listener.onFinish(this.completed, stage, error);
		}

		this.finished = true;
	}

	// Performs one step of the download; returns false once the task is over.
	public final boolean transfer(AuthHttpThread client) {
		try {
			boolean moreSteps = false;
			// When canStart is false, this call only reads from an input that is already open.
			if (this.canStart()) {
				Uri uri;
				try {
					uri = this.listener.getUri();
					this.url = new URL(uri.toString());
					this.stage = 10;
					client.prepareClient(uri, this.flags);
					HttpResponse response = client.execute(this
							.createRequest(uri));
					StatusLine status = response.getStatusLine();
					int code = status.getStatusCode();
					// 200 and 206 both set up the stream, and 206 keeps startOffset and takes its
					// total from Content-Range. Any other code fails, except a 416 for an already
					// complete resumed file.
					if (code != 200) {
						if (code != 206) {
							if (code == 416) {
								// a resumed file that is already complete
								if (this.startOffset > 0 && this.total == Integer.MAX_VALUE) {
									this.total = this.startOffset;
									this.completed = true;
									this.buffer = null;
									this.onFinished();
								} else {
									this.entity = response.getEntity();
									this.fail(this.stage, new IOException(
											status.getReasonPhrase()));
								}

							} else {
								this.entity = response.getEntity();
								this.fail(this.stage, new IOException(
										status.getReasonPhrase()));
							}

							// Returns false because the request produced no stream, so there is
							// nothing more to read.
							return moreSteps;
						} else {
							this.entity = response.getEntity();
							Header contentType = this.entity.getContentType();
							if (contentType != null) {
								this.listener.onContentType(contentType.getValue());
							}

							this.input = this.entity.getContent();
							this.buffer = new byte[5000];
							this.stage = 13;
							// The long length is cast to int. For 206 the total comes from
							// Content-Range instead, and is 0 when that header is missing.
							this.contentLength = (int) this.entity
									.getContentLength();
							this.total = DownloadTask
									.parseContentRangeTotal(response);
							this.stage = 11;
							if (this.listener != null) {
								if (!this.listener.checkProgress(
										this.startOffset, this.total)) {
									this.fail(20, null);
									return moreSteps;
								}

							}

						}

					} else {
						this.entity = response.getEntity();
						Header contentType = this.entity.getContentType();
						if (contentType != null) {
							this.listener.onContentType(contentType.getValue());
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
							if (!this.listener.checkProgress(
									this.startOffset, this.total)) {
								this.fail(20, null);
								return moreSteps;
							}

						}

					}

				} catch (AbortException ignored) {
					this.fail(20, null);
					return moreSteps;
				} catch (SocketTimeoutException e) {
					// A timeout while requesting: with a retry left, onFinished runs and false is
					// returned. Otherwise the task fails and the exception is rethrown.
					if (this.backOff()) {
						this.onFinished();
						return moreSteps;
					}

					this.fail(this.stage, e);
					throw e;
				} catch (IOException e) {
					this.fail(this.stage, e);
					throw e;
				}

			}

			// Read step: one read of up to the buffer size. The file is opened on the first bytes
			// read, in append mode when resuming.
			if (this.input != null) {
				try {
					this.stage = 11;
					int count = this.input.read(this.buffer);
					if (count != -1) {
						this.downloaded += count;
						if (this.listener != null) {
							int position = this.startOffset;
							position += this.downloaded;
							if (!this.listener.checkProgress(position, this.total)) {
								this.fail(20, null);
								return false;
							}

						}

						if (this.output == null) {
							this.stage = 15;
							this.output = new FileOutputStream(this.path,
									this.startOffset > 0);
						}

						this.stage = 16;
						this.output.write(this.buffer, 0, count);
					}

					// Done when the byte count matches contentLength, or at end of stream if the
					// length was unknown. For example, with contentLength 12000, reads of 5000,
					// 5000 and 2000 bytes finish the file.
					if (this.downloaded == this.contentLength
							|| this.contentLength == -1 && count == -1) {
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
					if (count == -1) throw new IOException("Premature end of body");

				} catch (SocketTimeoutException e) {
					// A read timeout with retries left keeps the stream open and falls through to
					// return true, so the next call reads again.
					if (!this.backOff()) {
						this.fail(this.stage, e);
						throw e;
					}

				} catch (IOException e) {
					this.fail(this.stage, e);
					throw e;
				}
			}

			return true;
		} catch (Throwable e) {
			// IOExceptions rethrown above pass through sneakyThrow unchanged, so callers see the
			// original checked exception even though transfer declares none.
			throw DownloadTask.<RuntimeException>sneakyThrow(e);
		}
	}

	public abstract boolean canStart();

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
