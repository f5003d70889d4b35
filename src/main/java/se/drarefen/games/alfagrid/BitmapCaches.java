/*
 * Shares decoded artwork bitmaps among slot owners through reference counts. A request to
 * CachingBitmapProvider first releases the owner's old key. It then takes the bitmap from
 * RecentBitmapCache, joins a DecodeTask already loading that key, or starts a new task. The task
 * decodes off the main thread, puts the result in the cache, and in onPostExecute passes it
 * through deliver to the requester and any waiters. ResourceUsage records each consumer's
 * references per key so release can return them in one batch, and every change to the shared
 * counts runs under the cache's lock.
 */
package se.drarefen.games.alfagrid;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import se.drarefen.base.downloadbase.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

public final class BitmapCaches {
	
	/**
	 * Tallies how many references one consumer holds for each artwork key, so release can return
	 * them together; createUsage sizes it with one entry per image name.
	 */
	public static final class ResourceUsage
	{
		public final Resources resources;
		protected volatile int[] counts;
		
		public ResourceUsage(Resources rsrcs, int artworks)
		{
			resources = rsrcs;
			counts = new int[artworks];
		}
		
		/**
		 * A negative index skips that side, so updateRefs(previous, -1) only decrements and
		 * updateRefs(-1, k) only increments.
		 */
		public synchronized void updateRefs(int releasedIndex, int acquiredIndex)
		{
			if (releasedIndex >= 0) --counts[releasedIndex];
			if (acquiredIndex >= 0) ++counts[acquiredIndex];
		}

	}
	
	public static interface BitmapProvider
	{
		public ResourceUsage createUsage(Resources rsrcs);
		public void request(ResourceUsage use, SlotOwner so, int key);
		public void release(ResourceUsage use);
	}
	
	/**
	 * A SlotOwner represents something that can hold a Bitmap in a single slot.
	 * A View, for example, can hold a single bitmap, like the artwork that was
	 * requested.
	 */
	public static interface SlotOwner
	{
		boolean contains(int keyForVisibleSlot);
		/**
		 * Callers compare the result with the requested key and treat -1 as an empty slot.
		 */
		int slotOf(int keyForVisibleSlot);
		/**
		 * Returns the key the slot held before; callers treat a negative value as none.
		 */
		int allocate(Resources rsrcs, int slot, Bitmap bitmap);
	}

	
	
	/**
	 * Keeps one bitmap and one reference count per key, recycling the bitmap and clearing its
	 * entry when the count falls to zero. The class has no locking of its own; in this file its
	 * counts change only inside methods or blocks synchronized on the RecentBitmapCache.
	 */
	public static final class RefCountedBitmaps {
		
		protected volatile int[] refCounts;
		protected volatile Bitmap[] bitmaps;
		
		public RefCountedBitmaps(int size)
		{
			refCounts = new int[size];
			bitmaps = new Bitmap[size];
		}
		
		protected final int incrementRef(int cacheIndex)
		{
			return ++refCounts[cacheIndex];
		}
		
		/**
		 * Drops a batch of references at once; e.g. a count of 3 minus 2 keeps the bitmap, while 2
		 * minus 2 recycles it.
		 */
		protected final void releaseRef(int key, int refCount)
		{
			refCounts[key] -= refCount;
			Bitmap b = refCounts[key] == 0 ? bitmaps[key] : null;
			if (b != null)
			{
				bitmaps[key] = null;
				b.recycle();
			}
		}
		
		/**
		 * Moves one reference from oldKey to newKey. b is stored only when newKey had no
		 * references, so an existing bitmap for that key is kept and b is ignored. Equal keys
		 * change nothing, and a negative oldKey only adds.
		 */
		public void setBitmap(int oldKey, int newKey, Bitmap b)
		{
			if (oldKey == newKey) return;
			
			if (refCounts[newKey] == 0)
				bitmaps[newKey] = b;
			refCounts[newKey]++;
			
			Bitmap r = oldKey >= 0 ? decrementRef(oldKey) : null;
			if (r != null) r.recycle();
		}
		
		protected final void releaseAndRecycle(int cacheIndex)
		{
			Bitmap b = decrementRef(cacheIndex);
			if (b != null) b.recycle();
		}
		
		/**
		 * Returns the bitmap to recycle when this drop reaches zero, after clearing its entry,
		 * else null; the caller does the recycling.
		 */
		final Bitmap decrementRef(int key)
		{
			Bitmap b = --refCounts[key] == 0 ? bitmaps[key] : null;
			if (b != null)
				bitmaps[key] = null;
			return b;
		}
		
		public Bitmap acquire(int key)
		{
			Bitmap r = bitmaps[key];
			if (r != null)
				refCounts[key]++;
			return r;
		}
	}
	
	/**
	 * Holds the ten most recently used keys, newest at index 0, with -1 marking empty entries.
	 * Each listed key owns one reference in the backing counts, which keeps its bitmap alive after
	 * the owners release theirs.
	 */
	public static final class RecentBitmapCache {
		protected final RefCountedBitmaps bitmaps;
		protected final int capacity;
		
		protected volatile int[] recentKeys;
		
		public RecentBitmapCache(RefCountedBitmaps bitmaps)
		{
			this.bitmaps = bitmaps;
			this.capacity = 10;
			this.recentKeys = new int[capacity];
			Arrays.fill(recentKeys, -1);
		}
		
		/**
		 * On a hit the key moves to the front; e.g. with key 4 at index 2, entries 0 and 1 shift
		 * down and 4 goes to 0. The reference taken by acquire belongs to the caller, and null
		 * means a miss with nothing counted.
		 */
		public synchronized Bitmap get(int key)
		{
			Bitmap bitmap = bitmaps.acquire(key);
			if (bitmap == null) return bitmap;
			
			for (int i = 0; i < capacity; i++)
			{
				if (recentKeys[i] == key)
				{
					for (int j = i; j > 0; --j)
						recentKeys[j] = recentKeys[j - 1];
					recentKeys[0] = key;
					return bitmap;
				}
			}
			
			// A key not yet listed evicts the oldest entry, and setBitmap moves that entry's list
			// reference to this key; an evicted -1 only adds one.
			int recycledKey = recentKeys[capacity - 1];
			for (int i = capacity - 1; i > 0; --i)
				recentKeys[i] = recentKeys[i - 1];
			recentKeys[0] = key;
			
			bitmaps.setBitmap(recycledKey, key, bitmap);
			
			return bitmap;
		}
		

		/**
		 * Drops only the list's own references; bitmaps still held by owners stay until their
		 * counts reach zero.
		 */
		public synchronized void recycleAll()
		{
			Bitmap b;
			RefCountedBitmaps backend = bitmaps;
			
			for (int i : recentKeys)
				if (i != -1 && (b = backend.decrementRef(i)) != null)
					b.recycle();
			Arrays.fill(recentKeys, -1);
		}

		/**
		 * Gives the key a list reference through setBitmap, plus an extra one the caller must
		 * release later, as deliver does for a decoded bitmap.
		 */
		public synchronized void put(int key, Bitmap b)
		{
			int recycledKey = recentKeys[capacity - 1];
			for (int i = capacity - 1; i > 0; --i)
				recentKeys[i] = recentKeys[i - 1];
			recentKeys[0] = key;
			
			bitmaps.setBitmap(recycledKey, key, b);
			bitmaps.incrementRef(key);
		}
		

	}

	/**
	 * Serves artwork by index into imageNames, decoded at 100 by 100, through the shared recent
	 * cache and a list of running decode tasks guarded by this provider's monitor.
	 */
	public static final class CachingBitmapProvider implements BitmapProvider
	{
		protected final StringList imageNames;
		protected final ZipFile zipFile;
		protected final AssetManager assets;
		protected final Context context;
		protected final RecentBitmapCache cache;
		protected final ArrayList<DecodeTask> loadingTasks;
		
		/**
		 * Returns the key the owner replaced and records the swap in the usage; if the owner
		 * already contains the key, nothing changes and -1 is returned.
		 */
		private static int assignSlot(ResourceUsage who, final int bitmapIndex, Bitmap bitmap, SlotOwner slotOwner)
		{
			int r = -1;
			if (!slotOwner.contains(bitmapIndex))
			{
				int previous = slotOwner.allocate(who.resources, bitmapIndex, bitmap);
				who.updateRefs(previous, bitmapIndex);
				r = previous;
			}
			return r;
		}
		
		public CachingBitmapProvider(StringList imageNames, ZipFile zipFile,
				AssetManager assets, Context context)
		{
			this.imageNames = imageNames;
			this.zipFile = zipFile;
			this.assets = assets;
			this.context = context;
			this.cache = new RecentBitmapCache(new RefCountedBitmaps(imageNames.words.size()));
			this.loadingTasks = new ArrayList<DecodeTask>();
		}
		
		/**
		 * Runs on a DecodeTask's background thread. On success the cache gains a list reference
		 * plus an extra one that deliver later releases; a missing name or an IOException yields
		 * null with nothing cached.
		 */
		public Bitmap loadBitmap(int which)
		{
			Bitmap b = null;
			String name = imageNames.getWord(which);
			if (name != null)
			{
				try
				{
					b = GameApplication.loadBitmap(name, context, assets, zipFile, 100, 100);
					if (b != null)
						cache.put(which, b);
				}
				catch (IOException e) { }
			}
			return b;
		}

		@Override
		public ResourceUsage createUsage(Resources rsrcs)
		{
			// One counter per name in the image list.
			return new ResourceUsage(rsrcs, cache.bitmaps.refCounts.length);
		}
		
		public void clearCache()
		{
			cache.recycleAll();
		}
		
		public synchronized void removeTask(DecodeTask task)
		{
			loadingTasks.remove(task);
		}
		
		/**
		 * Returns every positive tally in one batch under the cache's lock; the usage's own counts
		 * are left unchanged.
		 */
		@Override
		public void release(ResourceUsage use)
		{
			int[] counts = use.counts;
			int len = counts.length;
			synchronized (cache)
			{
				for (int i = 0; i < len; i++)
					if (counts[i] > 0)
						cache.bitmaps.releaseRef(i, counts[i]);
			}
		}
		
		/**
		 * Nothing happens when the owner already shows the key. Otherwise the old key is released,
		 * and the bitmap comes from the cache, from a task already decoding the key, or from a new
		 * task.
		 */
		@Override
		public void request(ResourceUsage use, SlotOwner slotOwner, int targetResourceIndex)
		{
			/*
			 * If the resource is buffered, deliver it right away.
			 * Otherwise, the resource must be loaded and the caller has to wait
			 * for it.
			 */
			
			int previous = slotOwner.slotOf(targetResourceIndex);
			
			if (previous != targetResourceIndex)
			{
				
				// First, free the previous slot number
				if (previous != -1)
				{
					// The old reference is dropped from both the usage tally and the shared
					// counts, so a later release does not return it again.
					use.updateRefs(previous, -1);
					synchronized (cache)
					{
						cache.bitmaps.releaseAndRecycle(previous);
					}
				}
				
				// Cached already?
				Bitmap b = cache.get(targetResourceIndex);
				if (b != null)
				{
					// 3: the bitmap is already held by the cache, nothing to store
					deliver(use, slotOwner, targetResourceIndex, b, 3, null, null);
					
					return;
				}
				
				// In the loading list already?
				DecodeTask task = null;
				synchronized (this)
				{
					for (DecodeTask t : loadingTasks)
					{
						if (t.index != targetResourceIndex) continue;
						task = t;
						break;
					}
				}
				
				// addWaiter fails once the task has closed in onPostExecute; the request then
				// starts a fresh task for the same key.
				if (task != null && task.addWaiter(use, slotOwner))
					return;
				
				task = new DecodeTask(use, slotOwner, targetResourceIndex, this);
				
				synchronized (this)
				{
					loadingTasks.add(task);
				}
				
				task.execute(new Integer[] { targetResourceIndex });
				
			}
		}
		
		/**
		 * Policy 1: loadBitmap put the bitmap in the cache with an extra reference. That reference
		 * is dropped only at the end, after the owners have taken theirs, so the count never
		 * reaches zero in between. Policy 3: cache.get already counted the owner's reference, so
		 * only the previous key is released. Each waiter's reference is tallied in its own usage.
		 */
		public void deliver(ResourceUsage use, SlotOwner slotOwner, final int targetResourceIndex, Bitmap resource, int deliverPolicy, List<SlotOwner> waiters, List<ResourceUsage> waiterUsages)
		{

			
			// The requester's replaced key, or -1 if it already held the target.
			int previous = assignSlot(use, targetResourceIndex, resource, slotOwner);
			
			int[] waiterSlots = null;
			if (waiters != null)
			{
				int count = waiters.size();
				waiterSlots = new int[count];
	
				for (int i = 0; i < count; i++)
					waiterSlots[i] = assignSlot(waiterUsages.get(i), targetResourceIndex, resource, waiters.get(i));
			}
			
			
			/* Synchronize the following code with clearCache() */
			synchronized (cache)
			{
				// 1: freshly decoded bitmap, 3: bitmap taken from the cache
				if (deliverPolicy == 1)
					cache.bitmaps.setBitmap(previous, targetResourceIndex, resource);
				else if (deliverPolicy == 3 && previous >= 0)
					cache.bitmaps.releaseAndRecycle(previous);
				
				// Each waiter gains a reference on the target and drops the one on the key it
				// replaced.
				if (waiterSlots != null)
					for (int i : waiterSlots)
						cache.bitmaps.setBitmap(i, targetResourceIndex, resource);
				
				// A failed decode (null) was never put in the cache, so it holds no extra reference.
				if (deliverPolicy == 1 && resource != null)
					cache.bitmaps.releaseAndRecycle(targetResourceIndex);
			}
			
		}
		
		
	}
	
	
	/**
	 * Decodes one key in the background; later requests for the same key join as waiters until
	 * onPostExecute closes the task.
	 */
	public static final class DecodeTask extends AsyncTask<Integer, Void, Bitmap>
	{
		private final int index;
		private final ResourceUsage usage;
		private final SlotOwner listener;
		private final CachingBitmapProvider provider;
		
		private volatile ArrayList<SlotOwner> waiters;
		private volatile ArrayList<ResourceUsage> waiterUsages;
		/**
		 * Cleared under this task's lock in onPostExecute, so no waiter can be added after the
		 * lists are taken.
		 */
		private volatile boolean open;
		
		public DecodeTask(ResourceUsage u, SlotOwner storeSlot, int index_, CachingBitmapProvider p)
		{
			this.index = index_;
			this.usage = u;
			this.listener = storeSlot;
			this.provider = p;
			this.waiters = null;
			this.waiterUsages = null;
			this.open = true;
		}
		
		public synchronized boolean addWaiter(ResourceUsage use, SlotOwner slotOwner)
		{
			if (!open) return false;
			
			if (waiters == null)
			{
				waiters = new ArrayList<SlotOwner>();
				waiterUsages = new ArrayList<ResourceUsage>();
			}
			waiters.add(slotOwner);
			waiterUsages.add(use);
			return true;
		}

		@Override
		protected Bitmap doInBackground(Integer... which) {
			return provider.loadBitmap(which[0]);
			
		}
		
		@Override
		protected void onPostExecute(Bitmap resource)
		{
			/*
			 * Make the resource available to the caller
			 */
			
			// Now, if someone else wanted this resource, send it to them too.
			
			// Prevent a new request() for this key to get added, since we are
			// now officially done :)
			ArrayList<SlotOwner> r;
			ArrayList<ResourceUsage> u;
			synchronized (this)
			{
				 r = waiters;
				 u = waiterUsages;
				 open = false;
			}
			provider.deliver(usage, listener, index, resource, 1, r, u);
			// The task is removed only after delivery; a request arriving in between finds it
			// closed and starts a new task instead of waiting.
			provider.removeTask(this);
		}
	}
	
	/**
	 * Loads one named artwork sized to the listener's placeholder. The bitmap goes to onLoaded, or
	 * the placeholder id to onFailed, on the main thread.
	 */
	public static final class ArtworkLoader extends AsyncTask<String, Void, Bitmap>
	{
		protected final Context context;
		protected final AssetManager assets;
		protected final ZipFile zipFile;
		protected final GameApplication application;
		protected final int placeholderId;
		protected final Listener listener;
		protected final Point size;
		
		public ArtworkLoader(Context context, AssetManager assets, GameApplication application, int placeholderId, Listener listener)
		{
			this.context = context;
			this.assets = assets;
			this.zipFile = null;
			this.application = application;
			this.placeholderId = placeholderId;
			this.listener = listener;
			
			// Decode at the placeholder's size, measured once and kept by the listener
			Point known = listener.getSize();
			// With no placeholder the size stays 0 by 0 and is not stored, so the next loader
			// measures again.
			if (known == null)
			{
				Point measured = new Point();
				Drawable placeholder = listener.getPlaceholder(placeholderId);
				if (placeholder != null)
				{
					measured.x = placeholder.getMinimumWidth();
					measured.y = placeholder.getMinimumHeight();
					listener.setSize(measured);
				}
				size = measured;
			}
			else
				size = known;
		}
		
		/**
		 * params[0] is the artwork name, the optional params[1] names a downloaded
		 * archive to read it from.
		 */
		private Bitmap load(String... params)
		{
			Bitmap bitmap = null;
			String name = params[0];
			String archive = params.length > 1 ? params[1] : null;
			if (name != null)
			{
				ZipFile zip = zipFile;
				try
				{
					if (archive != null)
					{
						DownloadManager downloads = application.store;
						File file = new File(downloads.getDirectory(), archive);
						zip = new ZipFile(file);
					}
					bitmap = GameApplication.loadBitmap(name, context, assets, zip, size.x, size.y);
				}
				catch (IOException e)
				{
					bitmap = null;
				}
				finally
				{
					// Closes only an archive opened here; if opening it threw, zip still equals
					// the field and nothing is closed.
					if (zip != zipFile)
					{
						try
						{
							zip.close();
						}
						catch (IOException e) { }
					}
				}
			}
			return bitmap;
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			return load(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			Listener l = listener;
			if (l != null)
			{
				if (bitmap != null)
					l.onLoaded(bitmap);
				else
					l.onFailed(placeholderId);
			}
		}
		
		public interface Listener
		{
			Point getSize();
			Drawable getPlaceholder(int id);
			void onLoaded(Bitmap bitmap);
			void setSize(Point size);
			void onFailed(int id);
		}
	}
}
