/*
 * Checks that GlLayerRect turns a sticker rectangle and its matrix into clip-space quad positions,
 * and into background texture coordinates relative to a crop area. The test reads both float
 * buffers back.
 */
package ly.img.android.opengl.canvas;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlLayerRectTest {
  /**
   * Rewinds first because get advances the buffer position. Eight floats are four x, y vertex
   * pairs.
   */
  private static float[] read(java.nio.FloatBuffer buffer) {
    float[] values = new float[8];
    buffer.position(0);
    buffer.get(values);
    return values;
  }

  @Test
  public void placesTheQuadInClipSpaceAndRelativeToTheCropArea() {
    // A 40 x 20 sticker centred at (100, 50) on a 200 x 100 stage, the crop area its right half.
    RectF rect = new RectF(-20, -10, 20, 10);
    Matrix matrix = new Matrix();
    matrix.setTranslate(100, 50);
    GlLayerRect layerRect = new GlLayerRect();
    layerRect.setShape(rect, matrix, 200, 100);
    layerRect.setBackgroundTexture(rect, matrix, new RectF(100, 0, 200, 100));
    // The sticker spans x 80..120 and y 40..60. Clip x is 80 / 200 * 2 - 1 = -0.2, and clip y is
    // flipped: 1 - 40 / 100 * 2 = 0.2. So (80, 40) comes first as (-0.2, 0.2), then (80, 60), then
    // (120, 40), then (120, 60).
    assertArrayEquals(new float[]{-0.2f, 0.2f, -0.2f, -0.2f, 0.2f, 0.2f, 0.2f, -0.2f}, read(layerRect.positions), 0.0001f);
    // Measured from the crop's left edge and not flipped. X is (80 - 100) / 100 = -0.2, and y is
    // 40 / 100 = 0.4 and 60 / 100 = 0.6.
    assertArrayEquals(new float[]{-0.2f, 0.4f, -0.2f, 0.6f, 0.2f, 0.4f, 0.2f, 0.6f}, read(layerRect.backgroundCoordinates), 0.0001f);
  }
}
