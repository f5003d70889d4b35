package se.drarefen.base.downloadbase;

import android.app.Service;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Download processing thread.
 * 
 * <p>Provides a method to enqueue and process download- and http
 * operations. Thread stopping behaviour is defined here, as well
 * as some common http and authentication configuration.</p>
 * 
 */

public final class AuthHttpThread extends Thread {
	
	
	
	/**
	 * A task with a null request is the stop marker.
	 */
	public static final class QueuedTask { 
		
		public final DownloadTask request;
		protected boolean done;
		protected Exception error;
		
		
		/**
		 * Creates run request construct.
		 * @param httpRequest http download request to execute
		 */
		public QueuedTask(DownloadTask httpRequest) {
			request = httpRequest;
			done = true;
			error = null;
		}
		
		/**
		 * Creates stop request construct.
		 */

		public QueuedTask() {
			request = null;
		}
	
	}
	
	/**
	 * FIFO queue of download tasks. stop places the stop marker in front of anything still
	 * pending.
	 */
	protected static final class RequestQueue {

		protected final ArrayList<QueuedTask> tasks;
		final QueuedTask stopTask;
		protected boolean running;
		protected int generation;
		
		
		public RequestQueue() {
			tasks = new ArrayList<QueuedTask>(2);
			stopTask = new QueuedTask();
			running = true;
			generation = 0;
		}
		
		
		
		
		/**
		 * Waits for at most one notification. An interrupt or spurious wakeup with an empty queue
		 * returns null, and run simply loops.
		 */
		public final synchronized QueuedTask take() {
			
			
			if (tasks.size() > 0) {
				return tasks.remove(0);
			} else {
				try {
					wait();
				} catch (InterruptedException e) {
				}
				if (tasks.size() > 0) {
					return tasks.remove(0);
				} else {
					return null;
				}
			}
		}

		
		public final synchronized void put(QueuedTask x) {
			tasks.add(x);
			notify();
		}
		

		public final synchronized void stop() {
			if (generation == 0) {
				generation = 0;
			}
			
			running = false;
			tasks.add(0, stopTask);
			notify();
		}
		
		public final synchronized boolean isRunning() {
			return running;
		}
		
		public final synchronized int getGeneration() {
			return generation;
		}
	}

	/* AuthHttpClient configuration types */
	
	protected static final class AuthHttpClient extends DefaultHttpClient {
		public AuthHttpClient(HttpParams params) {
			super(params);
		}
	
	    @Override
        protected final AuthenticationHandler createTargetAuthenticationHandler() {
            return new DigestAuthHandler();
        }
	}

	protected static final class DigestAuthHandler extends DefaultTargetAuthenticationHandler {

	    @Override
	    public final AuthScheme selectScheme(Map<String, Header> challenges, HttpResponse response, HttpContext context)
	            throws AuthenticationException {
	        AuthScheme authScheme = super.selectScheme(challenges, response, context);
	        // basic challenges are answered with a digest scheme
	        if (authScheme.getSchemeName().equals("basic")) {
	        	authScheme = new DigestScheme();
	        }
	        return authScheme;
	    }
	}

	
	/* AuthHttpThread source section */
	
	protected final Service service;
	private static final String libreWordsPassword,
	                                      artWordsPassword,
	                                      libreWordsDesignerPassword,
	                                      artWordsDesignerPassword,
	                                      ikkvoldPassword,
	                                      pictagridPassword;
	
	
	static {
		artWordsPassword = "ARTWORDS_PASSWORD";
		libreWordsPassword = "LIBREWORDS_PASSWORD";
		artWordsDesignerPassword = "ARTWORDS_DESIGNER_PASSWORD";
		libreWordsDesignerPassword = "LIBREWORDS_DESIGNER_PASSWORD";
		pictagridPassword = "PICTAGRID_PASSWORD";
		ikkvoldPassword = "IKKVOLD_PASSWORD";
	}
	
	/**
	 * Maps auth indices 0 to 5 to fixed credentials. Any other index gives null credentials.
	 */
	private static Credentials getCredentials(int authIndex) {
		switch (authIndex) {
		case 0:
			return new UsernamePasswordCredentials("LibreWords", libreWordsPassword);
		case 1:
			return new UsernamePasswordCredentials("ArtWords", artWordsPassword);
		case 2:
			return new UsernamePasswordCredentials("ArtWordsDesigner", artWordsDesignerPassword);
		case 3:
			return new UsernamePasswordCredentials("LibreWordsDesigner", libreWordsDesignerPassword);
		case 4:
			return new UsernamePasswordCredentials("Pictagrid", pictagridPassword);
		case 5:
			return new UsernamePasswordCredentials("Ikkvold", ikkvoldPassword);
		default:
			return null;
		}
	}
	
	protected final RequestQueue requestQueue;
	protected final QueuedTask currentTask; 
	protected int authIndex;
	protected DigestScheme digestScheme;
	protected DefaultHttpClient httpClient;
	protected BasicHttpContext httpContext;
	
	
	/**
	 * Creates auxiliary download thread.
	 * @param parentService containing service
	 */
	
	public AuthHttpThread(Service parentService) {
		service = parentService;
		requestQueue = new RequestQueue();
		currentTask = null;
		httpClient = null;
		httpContext = null;
		digestScheme = null;
	}
	
	/**
	 * Clearing digestScheme means preemptive auth never carries from one task to the next until
	 * prepareClient captures it again.
	 */
	private void finishTask(QueuedTask x) {
		x.request.finish(requestQueue.getGeneration());
		digestScheme = null;
	
	}
	
	private void closeClient() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
			httpContext = null;
		}
	}

	/**
	 * Executes http request.
	 * 
	 * <p>Uses existing authentication session if applicable, 
	 * starts a new one otherwise.</p>
	 * 
	 * @param request http get or download request
	 * @return response
	 */

	public final HttpResponse execute(HttpUriRequest request) throws IOException {
		// With a captured digest challenge, the Authorization header is computed up front to save
		// a 401 round trip. On failure the scheme is dropped and the client's handler answers the
		// challenge instead.
		if (digestScheme != null) {
			try {
				request.addHeader(digestScheme.authenticate(getCredentials(authIndex),
						request));
			} catch (AuthenticationException e) {
				digestScheme = null;
			}
		} 
		// prepareClient must have run, or httpClient is null.
		return httpClient.execute(request, httpContext);
	}
	
	public final void stopQueue() {
		requestQueue.stop();
	}
	
	/**
	 * <p>Prepares http client.</p>
	 * 
	 * <p>Sets current context and authentication scheme to
	 * those applicable for this request.</p>
	 * 
	 * @param requestUri prospective request target (for new clients)
	 * @param authModel authentication type for new session
	 */
	public final void prepareClient(Uri requestUri, int authModel) {
		
				
		// The first call builds the client with 60 s connect and 30 s read timeouts. Credentials
		// are bound to this URI's host and port, and later authModel values are ignored until the
		// client is closed.
		if (httpClient == null) {
			// setup and return
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			httpClient = new AuthHttpClient(params);
			httpContext = new BasicHttpContext();
			// setup client with credentials of candidate config
			authIndex = authModel;
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(requestUri.getHost(), requestUri.getPort()), 
					getCredentials(authModel));
		} else {
			// use cached context and capture auth scheme for silent auth
			AuthState authState = (AuthState) httpContext.getAttribute("http.auth.target-scope");
	        final AuthScheme authScheme = authState.getAuthScheme();
			if (authScheme != null) {
				digestScheme = (DigestScheme) authScheme;
			} else {
				digestScheme = null;
			}
		}
	}

	/**
	 * Adds download request to queue.
	 * @param x constructed download task
	 */
	public final void enqueue(DownloadTask x) {
		requestQueue.put(new QueuedTask(x));
	}
	
	/**
	 * Main queue processing loop.
	 * 
	 * <p>Waits for the contents of the run queue, processes
	 * them and finishes each task.</p>
	 * 
	 * <p>The processing loop shuts down when the request
	 * queue is stopped and cleans up local http client
	 * data as well.</p>
	 */

	@Override
	public final void run() {
		try {
			// wait for http request
			while (true) {
				final QueuedTask request = requestQueue.take();
				
					// The stop marker ends the loop; tasks queued behind it are never run. The
					// finally block closes the client.
					if (request ==  requestQueue.stopTask) {
						return;
					}
					
				
				
				if (request != null) {
					// make sure task gets finished in a graceful manner
					try {
						// Repeats passes while storage checks allow. Stopping the queue exits both
						// loops, but the task is still finished below.
						while(requestQueue.isRunning() &&
								  request.request.checkStorage(service)) {
							while(request.request.transfer(this)) {
								if (!requestQueue.isRunning()) {
									break;
								}
							}
							request.request.begin();
						}
						request.done = true;
					} catch (final Exception e) {
						request.done = false;
						request.error = e;
					}
					finally {
						// Runs on success, failure and stop alike, passing the queue generation.
						finishTask(request);
					}
				}
			}
		} finally {
			closeClient();
		}
	}



}
