/*
 * Small numeric helpers for touch geometry and parsing: distance, midpoint, rounding, lenient
 * integer parsing and the widest spread of a set of points.
 */
package com.evteren.utils;

import android.graphics.Point;
import android.graphics.PointF;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Various mathematical utilities.
 * 
 */
public class MathUtils {

	/**
	 * Arguments come as both x values, then both y values, not as two (x, y) pairs.
	 */
	public static double distanceBetween(double x1, double x2, double y1,
			double y2) {
		double xdiff = x2 - x1;
		double ydiff = y2 - y1;
		return Math.sqrt(xdiff * xdiff + ydiff * ydiff);
	}

	public static Point midpoint(double x1, double x2, double y1, double y2) {
		// Each sum is cut toward zero before halving with integer division: x values 1.9 and 2.9
		// sum to 4.8, become 4, and give 2.
		int sumX = (int) (x2 + x1);
		int sumY = (int) (y2 + y1);
		return new Point(sumX / 2, sumY / 2);
	}

	public static double roundToDecimals(double d, int c) {
		BigDecimal tempBigDecimal = BigDecimal.valueOf(d);
		// HALF_DOWN sends exact ties downward: 2.345 with c of 2 gives 2.34, while 2.346 gives
		// 2.35.
		BigDecimal roundedNo = tempBigDecimal.setScale(c, RoundingMode.HALF_DOWN);
		return roundedNo.doubleValue();
	}

	public static Integer parseStringDefZero(String number) {
		number = number.trim();
		Integer result;
		try {
			result = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			// Text that is not a whole int, such as empty text, "4.5" or a value past the int
			// range, yields 0; surrounding spaces are trimmed first.
			result = 0;
		}
		return result;
	}

	/**
	 * Returns the largest distance between any two of the points, checking each pair once: (0,0),
	 * (3,4) and (1,1) give 5. Fewer than two points give 0.
	 */
	public static double calcRadius(PointF... points) {
		if (points.length < 2) {
			return 0;
		}
		double result = 0.0;
		for (int i = 0; i < points.length - 1; i++) {
			for (int j = i + 1; j < points.length; j++) {
				PointF pointA = points[i];
				PointF pointB = points[j];
				double calcRes = distanceBetween(pointA.x, pointB.x, pointA.y,
						pointB.y);
				result = Math.max(result, calcRes);
			}
		}
		return result;
	}

}
