/*
 * Runs a background CommandThread that collects commands in one of two lists and hands each filled
 * list to the host's UI thread through UiNotifier. It waits until the UI side has handled that
 * list before passing on the next batch. Producers call enqueue or enqueueDownload from any
 * thread, and the host's handle runs every command on the UI thread. onIdle follows a batch in
 * which some handle call returned nonzero. start must come before enqueue, which does not check
 * for a thread, and shutdown or release stops the thread and joins it.
 */
package se.drarefen.base.downloadbase;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DownloadController {

	  public static interface ServiceHost {
		    public int handle(CommandThread.Command command);

		    public void onIdle();

		    public void runOnUiThread(Runnable task);
		  }

		  public static final class CommandThread extends Thread {
		    // type 1 carries an intent, type 2 a progress update, other types are plain commands
		    public static final class Command {
		      public Intent intent;
		      public String path;
		      public int position;
		      public int size;
		      public final int type;

		      public Command(Intent intent) {
		        this.intent = intent;
		        this.type = 1;
		      }

		      public Command(int type) {
		        this.type = type;
		      }

		      public Command(String path, int position, int size) {
		        this.type = 2;
		        this.path = path;
		        this.position = position;
		        this.size = size;
		      }
		    }

		    /**
		     * One-shot flag built on wait and notify: signal sets it at most once until await
		     * consumes it, so a signal sent before await is not lost.
		     */
		    protected static final class Signal {
		      volatile boolean signaled = false;

		      public synchronized void await() throws InterruptedException {
		        while (!this.signaled) {
		          this.wait();
		        }
		        this.signaled = false;
		      }

		      public synchronized void signal() {
		        if (!this.signaled) {
		          this.signaled = true;
		          this.notify();
		        }
		      }
		    }

		    protected final ArrayList<Command> queueA = new ArrayList<Command>(10);
		    protected final ArrayList<Command> queueB = new ArrayList<Command>(10);
		    /**
		     * The list producers currently add to; it is written under the thread's monitor and
		     * swapped by run.
		     */
		    protected volatile ArrayList<Command> active;
		    protected UiNotifier notifier;
		    final Signal signal;
		    volatile boolean running;

		    public CommandThread(ServiceHost serviceHost) {
		      super();
		      this.active = this.queueA;
		      this.running = true;
		      this.notifier = new UiNotifier(serviceHost, this);
		      this.signal = new Signal();
		    }

		    /**
		     * Clearing running and notifying under the monitor wakes a run loop that is waiting
		     * for commands. The extra signal wakes one that is waiting for the UI to finish a
		     * batch. join then blocks until run returns.
		     */
		    public final void shutdown() {
		      synchronized (this) {
		        this.running = false;
		        this.notify();
		      }
		      this.signal.signal();
		      try {
		        this.join();
		      } catch (InterruptedException ignored) {
		      }
		    }

		    // Updates a pending progress command for the same file instead of queueing a new one.
		    public final void enqueueDownload(String fileName, int completed, int total) {
		      boolean enqueue = true;
		      synchronized (this) {
		        int n = this.active.size();
		        // Only when more than ten commands are waiting and the last one is a progress
		        // entry for the same file are its position and size replaced. Otherwise a new
		        // command is queued outside this lock.
		        if (n > 10) {
		          Command existing = this.active.get(n - 1);
		          if (existing.type == 2 && fileName.equals(existing.path)) {
		            existing.position = completed;
		            existing.size = total;
		            enqueue = false;
		          }
		        }
		      }
		      if (enqueue) {
		        this.enqueue(new Command(fileName, completed, total));
		      }
		    }

		    final synchronized void enqueue(Command command) {
		      this.active.add(command);
		      this.notify();
		    }

		    @Override
		    public final void run() {
		      // swap picks the list for this pass. The loop makes that list active and waits while
		      // it is empty, then flips to the other list and posts the one that had been filling.
		      boolean swap = true;
		      while (true) {
		        ArrayList<Command> pending;
		        synchronized (this) {
		          pending = swap ? this.queueA : this.queueB;
		          this.active = pending;
		          if (pending.isEmpty()) {
		            try {
		              if (this.running) {
		                this.wait();
		              }
		            }
		            catch (InterruptedException e) {
		              this.running = false;
		            }
		          }
		        }
		        // Checked after waking even when commands are pending, so a shutdown or interrupt
		        // drops whatever is still queued.
		        if (!this.running) {
		          this.notifier = null;
		          return;
		        }
		        swap = !swap;
		        synchronized (this) {
		          pending = swap ? this.queueA : this.queueB;
		          this.active = pending;
		        }
		        // the queue filled so far goes to the UI thread while new commands go to the other one
		        pending = swap ? this.queueB : this.queueA;
		        // The list is empty when wait returned without a command arriving; the loop simply
		        // goes around again.
		        if (pending.isEmpty()) continue;
		        this.notifier.post(pending);
		        try {
		          // Blocks until UiNotifier.run has drained the posted list. That list becomes
		          // active again only on a later pass, so producers never add to it while the UI
		          // thread is still reading it.
		          this.signal.await();
		        }
		        catch (InterruptedException e) {
		          this.running = false;
		        }
		      }
		    }
		  }

		  public static final class UiNotifier
		  implements Runnable {
		    /**
		     * Weak references keep the notifier from holding the host and thread alive. A
		     * collected host makes post skip the UI hop and makes run skip handling.
		     */
		    protected final WeakReference<ServiceHost> host;
		    protected final WeakReference<CommandThread> commandThread;
		    protected ArrayList<CommandThread.Command> pending;

		    public UiNotifier(ServiceHost host, CommandThread commandThread) {
		      this.host = new WeakReference<ServiceHost>(host);
		      this.commandThread = new WeakReference<CommandThread>(commandThread);
		    }

		    public final void post(ArrayList<CommandThread.Command> commands) {
		      this.pending = commands;
		      ServiceHost host = this.host.get();
		      if (host != null) {
		        host.runOnUiThread(this);
		      }
		    }

		    @Override
		    public final void run() {
		      CommandThread.Command command;
		      boolean needIdle = false;
		      // Removes from the front so commands run in enqueue order. While the host is gone,
		      // commands are still removed but not handled.
		      while ((command = this.pending.isEmpty() ? null : this.pending.remove(0)) != null) {
		  ServiceHost host;
		        if ((host = this.host.get()) != null && host.handle(command) != 0 && !needIdle) {
		          needIdle = true;
		        }
		      }
		      if (needIdle) {
		        ServiceHost host = this.host.get();
		        if (host != null) {
			          host.onIdle();
		        }
		      }
		      // Signalling comes last, so the command thread is released only after the whole
		      // batch, including onIdle, has run.
		      CommandThread thread = this.commandThread.get();
		      if (thread != null) {
		        thread.signal.signal();
		      }
		    }
		  }

		
	    CommandThread thread;

	    public DownloadController() {
	        super();
	        this.thread = null;
	    }


	    public final void enqueue(Intent intent) {
	        this.thread.enqueue(new CommandThread.Command(intent));
	    }

	    public final void enqueueDownload(String fileName, int completed, int total) {
	        if(this.thread != null) {
	        	thread.enqueueDownload(fileName, completed, total);
	        }
	    }

	    public final void start(ServiceHost host) {
	        this.thread = new CommandThread(host);
	        this.thread.start();
	    }

	    /**
	     * release and shutdown do the same thing. Each stops and joins the thread, then forgets it
	     * so a later start creates a fresh one, and a second call finds no thread and does
	     * nothing.
	     */
	    public final void release() {
	        if(this.thread != null) {
	            this.thread.shutdown();
	            this.thread = null;
	        }
	    }

	    public final void shutdown() {
	        if(this.thread != null) {
	            this.thread.shutdown();
	            this.thread = null;
	        }
	    }

	    /**
	     * Queues a plain command of type 4 for the host's handle; with no thread running it is
	     * dropped.
	     */
	    public final void cancelAll() {
	        if(this.thread != null) {
	        	this.thread.enqueue(new CommandThread.Command(4));
	        }
	    }

	    public final void finishAll() {
	        if(this.thread != null) {
	            this.thread.enqueue(new CommandThread.Command(3));
	        }
	    }
	}
