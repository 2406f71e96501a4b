/*
 * Layers that can draw their content into a Canvas region by region, and report their result rect
 * for an image region at a subsample factor.
 */
package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.pesdk.backend.model.chunk.Transformation;

public interface RenderToCanvasLayerI {
  void renderToCanvas(Canvas canvas, Rect fullImageRegion, Rect chunkRect, Transformation transformation);

  Rect getResultRect(Rect fullImageRegion, float subSample);

  boolean needFullImageRegion();
}
