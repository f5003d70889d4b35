/*
 * Draws a ring of hue segments around a grid of small triangles, and turns touches into picked
 * colors for a listener. layout must run first: it sets the ring geometry, builds one WheelSegment
 * per angular step and tiles the triangle grid inside the inner circle. draw builds and caches one
 * quad path per segment, then paints the ring and the grid. A touch picks a grid triangle when it
 * lands on one, otherwise the segment at its angle; picking a segment also recolors the grid with
 * that hue.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

public final class ColorWheel {
	/**
	 * One ring slice: its hue, its opaque color, and its inner and outer edge points relative to
	 * the wheel center, with y growing downward so a growing angle turns clockwise on screen.
	 */
	public final static class WheelSegment {
		/**
		 * a and b are the cosine and sine of the segment angle. innerX/innerY scale them by
		 * innerRadius, outerX/outerY by radius.
		 */
		WheelSegment(float angle, float[] hsv, double a, double b, float radius, float innerRadius) {
			this.angle = angle;
			this.color = Color.HSVToColor(hsv);
			
			innerX = (float)(innerRadius* a);
			innerY = (float)(innerRadius* b);
			outerX = (float)(radius* a);
			outerY = (float)(radius* b);
		}
		public final float angle;
		public final int color;
		public final float innerX; 
		public final float innerY; 
		public final float outerX; 
		public final float outerY; 
		/**
		 * Puts this segment's outer and inner points, shifted by the center, into slots 2 and 3,
		 * which closes the previous segment's quad.
		 */
		public final void fillPoints(float halfWidth, float halfHeight, float[] xpoints, float[] ypoints) {
			xpoints[2] = outerX + halfWidth;
			ypoints[2] = outerY + halfHeight;
			xpoints[3] = innerX + halfWidth;
			ypoints[3] = innerY + halfHeight;
		}
	}
	
	/**
	 * Each row index is a vertical strip of triangles 10 px wide and 10 px tall, pointing right
	 * and left in turn; each strip sits 10 px right of and 5 px below the last and holds two fewer
	 * triangles, so the grid narrows to one.
	 */
	public final class TriangleGrid {
		public final class Triangle {
			final float[] xs;
			final float[] ys;
			int color;
			final Path p;
			public Triangle(int color, float x1, float y1, float x2, float y2, float x3, float y3) {
				xs = new float[3];
				ys = new float[3];
				this.color = color;
				xs[0] = x1;
				ys[0] = y1;
				xs[1] = x2;
				ys[1] = y2;
				xs[2] = x3;
				ys[2] = y3;
				
				p = new Path();
				p.rewind();
				p.moveTo(xs[0], ys[0]);
				p.lineTo(xs[1], ys[1]);
				p.lineTo(xs[2], ys[2]);
				p.close();
				
				
			}
		}
		/**
		 * Row i holds 2*(_rows-i)-1 triangles.
		 */
		Triangle[][] triangles;
		               
		float _left;
		float _top;
		float _size;
		float _rowSize;
		int _rows;
		
		final Rect r = new Rect();
		public final void draw(Canvas c, Paint p) {
			for (int i = 0; i < _rows; i++) {
				Triangle[] row = triangles[i];
				for (int j = 0; j < row.length; j++) {
					Triangle tri = row[j];
					p.setColor(tri.color);
					c.drawPath(tri.p, p);
				}
			}
		}
		
		/**
		 * Returns the color of the triangle under (x, y), or 0 outside the grid square or past a
		 * strip's end; triangle colors are opaque, so 0 never matches a hit. dy undoes the strip's
		 * 5 px shift before rounding to a 5 px slot: with _left 130 and _top 100, (135, 112) gives
		 * row 0 and col round(12/5) = 2.
		 */
		public final int colorAt(float x, float y) {
			int result = 0;
			if ((x >= _left && x < _left + _size) &&
				(y >= _top && y < _top + _size)) {
				float subRowSize = _rowSize / 2;
				
				int row = (int) ((x - _left) / _rowSize);	
				float dy = y - (row * subRowSize);
				int col = Math.round((dy - _top) / subRowSize);
				
				if (row >= 0 && row < _rows) {
					Triangle[] rowArr = triangles[row];
					if (col >= 0 && col < rowArr.length ) {
						Triangle t = rowArr[col];
						result = t.color;
					}
				}
				
			}
			return result;
		}

		/**
		 * Saturation rises by 1/_rows per strip from 0, and brightness falls by 1/(2*_rows) per
		 * triangle from 1. With 21 rows, strip 0 runs from white down to brightness 1 - 40/42,
		 * about 0.05, and the last strip has saturation 20/21.
		 */
		public final void setHue(float hue) {
			float rowStepVal = 1.0f / _rows;
			float triangleStepVal = 1.0f/ (_rows *2);
			
			float s = 0;
			float hsv[] = new float[3];
			hsv[0] = hue;
			for (int i = 0; i < _rows; i++) {
				Triangle[] arr = triangles[i];
				float v = 1.0f;
				for (int j = 0; j < arr.length; j++) {
					
					hsv[1] = s;
					hsv[2] = v;
					arr[j].color = Color.HSVToColor(hsv);
					v -= triangleStepVal;
				}
				s += rowStepVal;
			}
						
		}
	}
	/**
	 * Held weakly so the wheel does not keep its listener alive; once it is collected, picks go
	 * unreported.
	 */
	protected final WeakReference<SelectionListener> listener;
	
	final TriangleGrid colorGrid;

	Path[] segmentPaths;

	public ColorWheel(SelectionListener listener) {
		this.listener = new WeakReference<SelectionListener>(listener);
		colorGrid = new TriangleGrid();

		segmentPaths = null;
	}
	
	protected boolean pressed = false;
	protected boolean enabled = false;

	WheelSegment[] segments;
	
	double angleStep;
	int segmentCount;
	
	float innerRadius;
	
	float centerX;
	float centerY;
	float radius;
	
	/**
	 * Fits the wheel in a min-by-min square at the origin, with a 60 px ring and segments whose
	 * outer chord is about 10 px. Example: min 400 gives radius 200, angleStep asin(0.05) ≈ 0.0500
	 * and 125 segments of 2.88 hue degrees. A radius under 10 puts the asin argument above 1,
	 * giving NaN and 0 segments.
	 */
	public final void layout(float min) {
		radius = min / 2.0f;
		centerX = 0 + radius;
		centerY = 0 + radius;
		
		innerRadius = radius -60.0f;
		
		angleStep = Math.asin(10.0 / radius);
		// Truncation leaves the segments short of a full turn, so angles just under 2π map past
		// the last index, where segmentAt returns 0.
		segmentCount = (int)((2.0 * Math.PI) / angleStep);
		segments = new WheelSegment[segmentCount];
		// draw builds the segment paths again for the new geometry.
		segmentPaths = null;
		
		float step = 360.0f / segmentCount;
		
		float[] hsv = new float[3];
		
		hsv[1] = 1;
		hsv[2] = 1;
		// Angle rises from 0 while hue falls from 360 - step, so in the example segment 0 gets hue
		// 357.12 and the last about 0.
		double angle = 0.0;
		float angleVal = 360.0f;
		for (int i = 0; i < segmentCount; i++) {

			if (angleVal < 0.0f) {
				angleVal = 0.0f;
			}
			angleVal -= step;
			hsv[0] = angleVal; 
			
			segments[i]= new WheelSegment(angleVal, hsv, Math.cos(angle), Math.sin(angle), radius, innerRadius);
			angle += angleStep;
		}
		
		// triangle grid inside the inner circle, rows alternate pointing right and left
		TriangleGrid grid = this.colorGrid;
		float cx = this.centerX;
		float cy = this.centerY;
		float inner = this.innerRadius;
		float halfInner = inner / 2.0f;
		// With inner radius 140 and center 200 this gives _size 210, _left 130, 21 rows and _top
		// 100.
		grid._size = inner + halfInner;
		grid._left = cx - halfInner;
		grid._rowSize = 10.0f;
		float subRowSize = grid._rowSize / 2.0f;
		grid._rows = Math.round(grid._size / grid._rowSize);
		grid._top = cy - grid._size / 2.0f + subRowSize;
		grid.r.set((int) grid._left, (int) grid._top, (int) (grid._left + grid._size) + 1, (int) (grid._top + grid._size) + 1);
		grid.triangles = new TriangleGrid.Triangle[grid._rows][];
		float top = grid._top;
		float left = grid._left;
		int count = grid._rows * 2 - 1;
		grid.triangles = new TriangleGrid.Triangle[grid._rows][];
		// Each strip holds an odd count, so the extra flip after a strip makes every strip start
		// pointing right.
		boolean pointsRight = true;
		for (int row = 0; row < grid._rows; row++) {
			grid.triangles[row] = new TriangleGrid.Triangle[count];
			float y = top;
			for (int col = 0; col < count; col++) {
				if (pointsRight) {
					// Triangles start red or blue by direction until setHue recolors them.
					grid.triangles[row][col] = grid.new Triangle(Color.RED, left, y - subRowSize, grid._rowSize + left, y, left, y + subRowSize);
				} else {
					grid.triangles[row][col] = grid.new Triangle(Color.BLUE, left, y, left + grid._rowSize, y - subRowSize, left + grid._rowSize, y + subRowSize);
				}
				y += subRowSize;
				pointsRight = !pointsRight;
			}
			left += grid._rowSize;
			top += subRowSize;
			count -= 2;
			if (count < 0) {
				count = 1;
			}
			pointsRight = !pointsRight;
		}
	}
	
	public final void enable() {
		enabled = true;
		if (!enabled && pressed) {
			pressed = false;
		}
	}
	
	public final void draw(Canvas c, Paint p) {

		if (!enabled) return;
		
		Paint.Style prevStyle = p.getStyle();

		p.setStyle(Paint.Style.FILL);

		// Slots 0 and 1 hold this segment's inner and outer points, 2 and 3 the next segment's
		// outer and inner, and 4 repeats slot 0.
		float[] xpoints = new float[5]; 
		float[] ypoints = new float[5]; 
		
		int prevColor = p.getColor();

		// Segment paths are built on the first draw after layout and reused by every later draw.
		if (null == segmentPaths) {
			segmentPaths = new Path[segmentCount];
			
			for (int i = 0; i < segmentCount; i++) {
				WheelSegment segment = segments[i];
				Path path = new Path();
				segmentPaths[i] = path;
				
				xpoints[0] = centerX + segment.innerX;
				xpoints[1] = centerX + segment.outerX;
				ypoints[0] = centerY + segment.innerY;
				ypoints[1] = centerY + segment.outerY;
				
				xpoints[4] = xpoints[0];
				ypoints[4] = ypoints[0];

				// The last segment closes against segment 0.
				if (i+1 < segmentCount) {
					WheelSegment next = segments[i+1];					
					next.fillPoints(centerX, centerY, xpoints, ypoints);	
				} else {
					WheelSegment next = segments[0];					
					next.fillPoints(centerX, centerY, xpoints, ypoints);	
				}
		
				if (xpoints[0] < 100) {
					float debug = xpoints[0];
				}
				path.moveTo(xpoints[0],ypoints[0]);
				path.lineTo(xpoints[1],ypoints[1]);
				path.lineTo(xpoints[2],ypoints[2]);
				path.lineTo(xpoints[3],ypoints[3]);
				path.lineTo(xpoints[4],ypoints[4]);
				path.close();
			}
		}

		for (int i = 0; i < segmentCount; i++) {
			WheelSegment segment = segments[i];
			Path path = segmentPaths[i];

			p.setColor(segment.color);
			c.drawPath(path, p);		
		}
		p.setColor(prevColor);
		
		this.colorGrid.draw(c, p);
		
		p.setStyle(prevStyle);
	}
	
	/**
	 * Returns the angle from the positive x axis, growing clockwise on screen, or -1 outside the
	 * wheel's bounding square unless assumePress. Straight below gives π/2, left π, above 3π/2. At
	 * the exact center the atan argument is 0/0, so the result is NaN, which fails every angle >=
	 * 0 test.
	 */
	private final double angleAt(float x, float y, boolean assumePress) {
		double result = -1;
		float down = centerY - y;
		float side = (x - centerX);
		
		float absDown = Math.abs(down);
		float absSide = Math.abs(side);

		if (assumePress || absDown <= radius && absSide <= radius)  {
			if (down > 0) {
				if (side > 0) {
					result = 1.5f * Math.PI + Math.atan((double) absSide / absDown);
				} else {
					result = Math.PI + Math.atan((double) absDown / absSide);
				}
			} else {
				if (side < 0) {
					result = 0.5f * Math.PI + Math.atan((double) absSide / absDown);
				} else {
					result = Math.atan((double) absDown / absSide);
				}
			}
		}

		return result;
	}
	
	/**
	 * The test is the square, not the ring, so the inner disc and corners count too. pressed is
	 * set and true returned even when no color was found.
	 */
	public final boolean onTouchDown(float x, float y) {		
		boolean result = false;

		if (!enabled) return result;
		
		double angle = angleAt(x, y, false);
		if (angle >= 0) {
			int color = this.colorGrid.colorAt(x, y);
			if (color == 0) {
				color = segmentAt(angle); 
			}
			if (color != 0) {
				SelectionListener l = listener.get();
				if (null != l) {
					l.onSegmentSelected(color);
				}
			}
			pressed = true;
			result = true;
		}
		return result;
	}

	/**
	 * Index is angle / angleStep, so angle π gives 62 when angleStep is 0.0500; recolors the grid
	 * with that segment's hue as a side effect.
	 */
	final int segmentAt(double angle) {
		int result = 0;
		int pos = (int) (angle / angleStep);

		if ( pos >= 0 && pos < segmentCount) {
			WheelSegment segment = segments[pos];

			colorGrid.setHue(segment.angle);

			result = segment.color;
		}
		return result;
	}
	
	public final boolean consumeTouch() {
		if (pressed) {
			pressed = false;
			return true;
		}
		return false;
	}

	/**
	 * The square test is skipped, so a drag that leaves the wheel keeps picking by angle.
	 */
	public final boolean onTouchMove(float x, float y) {
		boolean result = false;
		
		if (pressed) {
			double angle = angleAt(x, y, true);
			if (angle >= 0) {
				int color = this.colorGrid.colorAt(x, y);
				if (color == 0) {
					color = segmentAt(angle); 
				}
				if (color != 0) {
					SelectionListener l = listener.get();
					if (null != l) {
						l.onSegmentSelected(color);
					}
				}
				result = true;
			}
		}
		return result;
		
	}

	public final void cancelPress() {
		if (pressed) {
			pressed = false;
		}
	}

	public interface SelectionListener {
		public void onSegmentSelected(int item);
	}
}
