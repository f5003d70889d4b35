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
		// Each method stays null when the running platform lacks it.
		CompatReflect.invalidateMethod = null;
		CompatReflect.maxHeightMethod = null;
		CompatReflect.maxWidthMethod = null;
		try {
			CompatReflect.invalidateMethod = Activity.class
					.getMethod("invalidateOptionsMenu");
		} catch (NoSuchMethodException v0) {
		}

		try {
			// Width and height share one try; if the height lookup fails the width may still be
			// set, so callers check both.
			CompatReflect.maxHeightMethod = Canvas.class
					.getMethod("getMaximumBitmapHeight");
			CompatReflect.maxWidthMethod = Canvas.class
					.getMethod("getMaximumBitmapWidth");
		} catch (NoSuchMethodException v0_1) {
		}

	}


	public static void invalidateMenu(Activity activity) {
		if (CompatReflect.invalidateMethod != null) {
			try {
				// Exceptions thrown by the platform method are rethrown unwrapped; a checked cause
				// is wrapped in RuntimeException.
				CompatReflect.invalidateMethod.invoke(activity);
				return;
			} catch (InvocationTargetException v0) {
				Throwable v1 = v0.getCause();
				if (v1 instanceof RuntimeException) {
					throw ((RuntimeException) v1);
				}

				if (v1 instanceof Error) {
					throw ((Error) v1);
				}

				throw new RuntimeException(((Throwable) v0));
			} catch (IllegalAccessException v0_1) {
				// An access failure is printed and the call is skipped.
				System.err.println("unexpected " + v0_1);
				return;
			}

		} return;
	}

	public static boolean getMaxBitmapSize(Canvas canvas,
			Point size) {
		boolean v0;
		// Returns false and leaves the point untouched unless both methods exist.
		if (CompatReflect.maxWidthMethod == null) {
			v0 = false;
		} else {
			if (CompatReflect.maxHeightMethod == null) {
				v0 = false;
			} else {
				v0 = CompatReflect.readMaxBitmapSize(canvas,
						size);
			}

		}

		return v0;
	}

	private static boolean readMaxBitmapSize(
			Canvas canvas, Point size) {
		boolean v0;
		try {
			// x is written before y, so if the height call throws, x already holds the new width.
			size.x = (((Integer) CompatReflect.maxWidthMethod
					.invoke(canvas))).intValue();
			size.y = (((Integer) CompatReflect.maxHeightMethod
					.invoke(canvas))).intValue();
			v0 = true;
		} catch (InvocationTargetException v0_1) {
			Throwable v1 = v0_1.getCause();
			if (v1 instanceof RuntimeException) {
				throw ((RuntimeException) v1);
			}

			if (v1 instanceof Error) {
				throw ((Error) v1);
			}

			throw new RuntimeException(((Throwable) v0_1));
		} catch (IllegalAccessException v0_2) {
			System.err.println("unexpected " + v0_2);
			v0 = false;
		}

		return v0;
	}
}
