/*
 * Looks up three optional platform methods by reflection once, in the static initializer, and
 * calls them only when that lookup found them. invalidateMenu forwards to the activity's menu
 * invalidation and does nothing when the method is missing. getMaxBitmapSize fills a Point with
 * the canvas's maximum bitmap width and height and reports whether it could. Unchecked exceptions
 * thrown by an invoked method are rethrown unwrapped, and anything else is wrapped in a
 * RuntimeException.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Calls platform methods through reflection when the running platform has them.
public final class CompatReflect {
	private static Method invalidateMethod;
	private static Method maxHeightMethod;
	private static Method maxWidthMethod;

	static {
		CompatReflect.invalidateMethod = null;
		CompatReflect.maxHeightMethod = null;
		CompatReflect.maxWidthMethod = null;
		try {
			CompatReflect.invalidateMethod = Activity.class
					.getMethod("invalidateOptionsMenu");
		} catch (NoSuchMethodException ignored) {
		}

		// Both lookups share one try, so a failure leaves at least one of the two fields null. For
		// that reason getMaxBitmapSize requires both to be set before reading.
		try {
			CompatReflect.maxHeightMethod = Canvas.class
					.getMethod("getMaximumBitmapHeight");
			CompatReflect.maxWidthMethod = Canvas.class
					.getMethod("getMaximumBitmapWidth");
		} catch (NoSuchMethodException ignored) {
		}

	}


	public static void invalidateMenu(Activity activity) {
		if (CompatReflect.invalidateMethod != null) {
			try {
				CompatReflect.invalidateMethod.invoke(activity);
				return;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw ((RuntimeException) cause);
				}

				if (cause instanceof Error) {
					throw ((Error) cause);
				}

				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				System.err.println("unexpected " + e);
				return;
			}

		} return;
	}

	/**
	 * Returns false and leaves size untouched when either method is missing; otherwise the result
	 * comes from readMaxBitmapSize.
	 */
	public static boolean getMaxBitmapSize(Canvas canvas,
			Point size) {
		boolean available;
		if (CompatReflect.maxWidthMethod == null) {
			available = false;
		} else {
			if (CompatReflect.maxHeightMethod == null) {
				available = false;
			} else {
				available = CompatReflect.readMaxBitmapSize(canvas,
						size);
			}

		}

		return available;
	}

	private static boolean readMaxBitmapSize(
			Canvas canvas, Point size) {
		boolean read;
		try {
			size.x = (((Integer) CompatReflect.maxWidthMethod
					.invoke(canvas))).intValue();
			size.y = (((Integer) CompatReflect.maxHeightMethod
					.invoke(canvas))).intValue();
			read = true;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw ((RuntimeException) cause);
			}

			if (cause instanceof Error) {
				throw ((Error) cause);
			}

			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			// An access failure is only printed and reported as false. size.x may already have
			// been written by then, because the width is read before the height.
			System.err.println("unexpected " + e);
			read = false;
		}

		return read;
	}
}
