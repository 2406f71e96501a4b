/*
 * Checks the angle snap maps. Values within 5 of a snap point go to that point, and the stretches
 * between them are scaled linearly. mapFromSnapSystem undoes the scaling.
 */
package ly.img.android.pesdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapSystemTest {
  /**
   * Both 0 and 360 are listed, so an angle just below 0 can snap to 360.
   */
  private static final float[] POINTS = {0, 90, 180, 270, 360};

  @Test
  public void snapsNearPointsAndStretchesTheRestLinearly() {
    assertEquals(90, TransformedMotionEvent.mapToSnapSystem(85, POINTS, 5), 0.001f);
    assertEquals(90, TransformedMotionEvent.mapToSnapSystem(95, POINTS, 5), 0.001f);
    assertEquals(360, TransformedMotionEvent.mapToSnapSystem(-2, POINTS, 5), 0.001f);
    // (5, 85) maps onto (0, 90).
    assertEquals(11.25f, TransformedMotionEvent.mapToSnapSystem(15, POINTS, 5), 0.001f);

    assertEquals(15, TransformedMotionEvent.mapFromSnapSystem(11.25f, POINTS, 5), 0.001f);
    // A snap point maps back onto itself.
    assertEquals(90, TransformedMotionEvent.mapFromSnapSystem(90, POINTS, 5), 0.001f);
  }
}
