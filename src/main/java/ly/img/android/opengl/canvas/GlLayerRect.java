/*
 * Holds the four vertices of one layer quad in three direct float buffers and binds them as vertex
 * attributes of the sticker program. setShape fills clip-space positions and setBackgroundTexture
 * fills coordinates relative to a background rect, while the texture coordinates stay fixed. Both
 * setters map the rect through the same matrix in the same corner order. On the GL thread, call
 * enable, then draw, then disable.
 */
package ly.img.android.opengl.canvas;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw;

/** The quad of a layer, drawn as a triangle strip: top left, bottom left, top right, bottom right. */
public class GlLayerRect {
  /**
   * Two floats per vertex in strip order: (0,0) top left, (0,1) bottom left, (1,0) top right,
   * (1,1) bottom right, so v grows downward like the bitmap rows.
   */
  private static final float[] TEXTURE_COORDINATES = {0, 0, 0, 1, 1, 0, 1, 1};

  final FloatBuffer positions = newBuffer();
  final FloatBuffer backgroundCoordinates = newBuffer();
  private final FloatBuffer textureCoordinates = newBuffer().put(TEXTURE_COORDINATES);
  private final int[] attributes = new int[3];

  private static FloatBuffer newBuffer() {
    // 8 floats (4 vertices of 2) at 4 bytes each; the buffer is direct and in native order because
    // glVertexAttribPointer reads its memory as it is.
    return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  private static float[] mappedCorners(RectF rect, Matrix matrix) {
    // Same corner order as TEXTURE_COORDINATES, so each position pairs with its texture corner.
    float[] corners = {rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom};
    matrix.mapPoints(corners);
    return corners;
  }

  /** The rect's corners mapped by the matrix into stage pixels, in clip space. */
  public void setShape(RectF rect, Matrix matrix, int stageWidth, int stageHeight) {
    float[] corners = mappedCorners(rect, matrix);
    for (int i = 0; i < corners.length; i += 2) {
      // x goes from 0..stageWidth to -1..1, and y is flipped because clip space grows upward; with
      // stageHeight 1000, y 250 gives 1 - 0.5 = 0.5.
      corners[i] = corners[i] / stageWidth * 2 - 1;
      corners[i + 1] = 1 - corners[i + 1] / stageHeight * 2;
    }
    // put writes from the current position, so rewinding makes each call overwrite the same 8
    // floats instead of overflowing the buffer.
    positions.position(0);
    positions.put(corners);
  }

  /** The rect's mapped corners relative to the background rect (0..1, y down). */
  public void setBackgroundTexture(RectF rect, Matrix matrix, RectF background) {
    float[] corners = mappedCorners(rect, matrix);
    for (int i = 0; i < corners.length; i += 2) {
      // Values outside 0..1 mark corners beyond the background; with left 100 and width 200, x 50
      // gives -0.25.
      corners[i] = (corners[i] - background.left) / background.width();
      corners[i + 1] = (corners[i + 1] - background.top) / background.height();
    }
    backgroundCoordinates.position(0);
    backgroundCoordinates.put(corners);
  }

  public void enable(GlProgramStickerDraw program) {
    program.use();
    // The locations are kept so that disable turns off the same arrays.
    attributes[0] = bind(program.getAttribute(GlProgramStickerDraw.ATTRIBUTE_POSITION), positions);
    attributes[1] = bind(program.getAttribute(GlProgramStickerDraw.ATTRIBUTE_TEXTURE_COORDINATE), textureCoordinates);
    attributes[2] = bind(program.getAttribute(GlProgramStickerDraw.ATTRIBUTE_BACKGROUND_COORDINATE), backgroundCoordinates);
  }

  private static int bind(int attribute, FloatBuffer buffer) {
    // GL reads from the buffer's position, so it must be 0 here; put leaves it at 8.
    buffer.position(0);
    GLES20.glEnableVertexAttribArray(attribute);
    GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 0, buffer);
    return attribute;
  }

  public void draw() {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }

  public void disable() {
    for (int attribute : attributes) {
      GLES20.glDisableVertexAttribArray(attribute);
    }
  }
}
