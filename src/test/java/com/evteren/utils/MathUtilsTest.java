/*
 * Pins down small numeric helpers with worked values: distance, truncating midpoints, radius from
 * a set of points, rounding to decimals, and integer parsing that falls back to zero.
 */
package com.evteren.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.PointF;

import org.junit.Test;

public class MathUtilsTest {

    @Test
    public void distancesAndMidpoints() {
        // The expected 5 only comes out if the arguments pair as x1, x2, y1, y2, giving legs of 3
        // and 4.
        assertEquals(5, MathUtils.distanceBetween(0, 3, 0, 4), 1e-9);
        // With that pairing, x is 1.6 + 1.6 = 3.2, cut to 3 and halved to 1, and y is 0 + 9 = 9,
        // halved to 4.
        Point middle = MathUtils.midpoint(1.6, 1.6, 0, 9);
        assertEquals("sums are cut before halving", 1, middle.x);
        assertEquals(4, middle.y);
        // The expected 5 equals the distance from the first point (0,0) to (3,4), the farthest of
        // the others.
        assertEquals(5, MathUtils.calcRadius(new PointF(0, 0), new PointF(3, 4), new PointF(1, 1)), 1e-9);
        assertEquals(0, MathUtils.calcRadius(new PointF(7, 7)), 0);
    }

    @Test
    public void roundingAndParsing() {
        // A delta of 0 demands the exact double, so 2.345 must come back as 2.34.
        assertEquals("ties round down", 2.34, MathUtils.roundToDecimals(2.345, 2), 0);
        assertEquals(2.35, MathUtils.roundToDecimals(2.346, 2), 0);
        assertEquals(42, (int) MathUtils.parseStringDefZero(" 42 "));
        assertEquals(0, (int) MathUtils.parseStringDefZero("forty"));
        // The value is beyond int range, so the parse fails and the fallback of 0 is used.
        assertEquals(0, (int) MathUtils.parseStringDefZero("99999999999"));
    }
}
