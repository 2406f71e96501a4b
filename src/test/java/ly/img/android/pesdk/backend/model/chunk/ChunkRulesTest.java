/*
 * Checks two rectangle rules. Transformation.mapRectInside fits the largest axis-aligned rectangle
 * inside the turned quad of a rectangle, with and without keeping its aspect.
 * MultiRect.generateCenteredRect fits an aspect into a reference box.
 */
package ly.img.android.pesdk.backend.model.chunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkRulesTest {
  private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
    assertEquals(left, rect.left, 0.001f);
    assertEquals(top, rect.top, 0.001f);
    assertEquals(right, rect.right, 0.001f);
    assertEquals(bottom, rect.bottom, 0.001f);
  }

  @Test
  public void mapRectInsideFitsTheLargestRectIntoTheTurnedQuad() {
    Transformation turned = Transformation.permanent();
    turned.setRotate(45);
    turned.postTranslate(10, 20);
    // The 4 x 2 rect turned 45 degrees bounds any inner corner (a, b) by (a + b) / √2 ≤ 1 across
    // its short side. With a = 2b that gives b = √2 / 3.
    float third = (float) Math.sqrt(2) / 3;
    MultiRect rect = MultiRect.obtain(-2, -1, 2, 1);
    turned.mapRectInside(rect, true);
    assertRect(10 - 2 * third, 20 - third, 10 + 2 * third, 20 + third, rect);

    // Without the aspect kept, the same bound gives the largest area at a = b = √0.5.
    float half = (float) Math.sqrt(0.5);
    rect.set(-2, -1, 2, 1);
    turned.mapRectInside(rect, false);
    assertRect(10 - half, 20 - half, 10 + half, 20 + half, rect);
  }

  @Test
  public void generateCenteredRectFitsTheAspectIntoTheReference() {
    // A 2:1 aspect in an 80 x 80 box becomes 80 x 40, centred from 20 to 60.
    assertRect(0, 20, 80, 60, MultiRect.generateCenteredRect(200, 100, 80, 80));
    // A zero width gives an empty rect.
    assertTrue(MultiRect.generateCenteredRect(0, 100, 80, 80).isEmpty());
  }
}
