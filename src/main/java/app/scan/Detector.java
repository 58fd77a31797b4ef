/*
 * Geometry helpers over a binarized image. The constructor builds a WhiteRectangleDetector.
 * countTransitions walks the line between two points and counts colour changes, returning a
 * Segment, and CountComparator orders Segments by ascending count. sampleBits maps a four-corner
 * quadrilateral onto a width-by-height grid through a perspective transform. increment tallies
 * points in a map, and distance rounds the Euclidean distance to an int.
 */
package app.scan;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;

import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class Detector {
	public final BitMatrix image;
	public final WhiteRectangleDetector rectangleDetector;

	public Detector(BitMatrix image) throws NotFoundException {
		this.image = image;
		// Initial search box of size 10 centred on the image.
		rectangleDetector = new WhiteRectangleDetector(image, 10, image.getWidth() / 2, image.getHeight() / 2);
	}

	public static void increment(Map<ResultPoint, Integer> table, ResultPoint key) {
		Integer value = table.get(key);
		table.put(key, value == null ? 1 : 1 + value);
	}

	public static int distance(ResultPoint a, ResultPoint b) {
		return MathUtils.round(MathUtils.distance(a.getX(), a.getY(), b.getX(), b.getY()));
	}

	public final boolean isInside(ResultPoint p) {
		float x = p.getX();
		float y = p.getY();
		// Accepts x in [0, width) but y only in (0, height).
		return x >= 0.0f && x < (float) image.getWidth() && y > 0.0f && y < (float) image.getHeight();
	}

	// Walks the line with Bresenham's algorithm and counts black/white changes.
	public final Segment countTransitions(ResultPoint from, ResultPoint to) {
		int steep;
		int temp;
		int fromX = (int) from.getX();
		int fromY = (int) from.getY();
		int toX = (int) to.getX();
		int toY = (int) to.getY();

		int dy = Math.abs(toY - fromY);
		int dx = Math.abs(toX - fromX);

		if (dy > dx) {
			steep = 1;
		} else {
			steep = 0;
		}

		// For a steep line the axes are swapped, so the loop always steps along the longer axis;
		// image.get swaps them back. Example: (0,0) to (2,5) becomes (0,0) to (5,2).
		if (steep != 0) {
			temp = fromX;
			fromX = fromY;
			fromY = temp;
			temp = toX;
			toX = toY;
			toY = temp;
		}

		dx = Math.abs(toX - fromX);
		dy = Math.abs(toY - fromY);
		// Starting the error at minus half of dx makes y step near the midpoint of each run.
		int error = -dx / 2;
		int xstep = fromX < toX ? 1 : -1;
		int ystep = fromY < toY ? 1 : -1;

		boolean inBlack = image.get(steep != 0 ? fromY : fromX, steep != 0 ? fromX : fromY);
		int transitions = 0;

		// The pixel at toX is never sampled, and the first pixel matches inBlack, so it adds no
		// transition.
		for (int x = fromX, y = fromY; x != toX; x += xstep) {
			boolean isBlack = image.get(steep != 0 ? y : x, steep != 0 ? x : y);
			if (isBlack != inBlack) {
				transitions++;
				inBlack = isBlack;
			}

			error += dy;
			if (error > 0) {
				// Stops once y has reached toY rather than stepping past the end point.
				if (y == toY) {
					break;
				}
				y = y + ystep;
				error -= dx;
			}
		}
		return new Segment(from, to, transitions);
	}

	public static BitMatrix sampleBits(
			BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight,
			int width, int height) throws NotFoundException {
		GridSampler sampler = GridSampler.getInstance();
		// Grid pixel centres sit at half-integers. The corners map to topLeft, topRight,
		// bottomRight, bottomLeft in that order, which differs from the parameter order.
		return sampler.sampleGrid(image, width, height,
				PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f,
						(float) width - 0.5f, 0.5f,
						(float) width - 0.5f, (float) height - 0.5f,
						0.5f, (float) height - 0.5f,
						topLeft.getX(), topLeft.getY(),
						topRight.getX(), topRight.getY(),
						bottomRight.getX(), bottomRight.getY(),
						bottomLeft.getX(), bottomLeft.getY()));
	}

	public static final class CountComparator implements Comparator, Serializable {
		@Override
		public int compare(Object o1, Object o2) {
			Segment a = (Segment) o1;
			Segment b = (Segment) o2;
			// Counts are non-negative, so the subtraction cannot overflow.
			return a.transitions - b.transitions;
		}
	}

	public static final class Segment {
		public final ResultPoint from;
		public final ResultPoint to;
		public final int transitions;

		public Segment(ResultPoint from, ResultPoint to, int transitions) {
			this.from = from;
			this.to = to;
			this.transitions = transitions;
		}

		@Override
		public String toString() {
			// Prints as from/to/transitions.
			return from + "/" + to + '/' + transitions;
		}
	}
}
