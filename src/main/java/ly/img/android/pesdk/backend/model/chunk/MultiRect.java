/*
 * A RectF kept in one shared pool, with helpers for centred rects, margins, minimum size and
 * corner lookup. obtain takes a rect from the pool, or makes a new one, and returns it empty;
 * recycle pushes it back under the pool's lock. The caller owns an obtained rect until it recycles
 * it, and must not use it afterwards.
 */
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.util.ArrayDeque;

import ly.img.android.pesdk.backend.model.constant.RectEdge;

/** A pooled RectF: take one with {@code obtain()}, give it back with {@link #recycle()}. */
public class MultiRect extends RectF {
  /**
   * Shared by all threads, so every access synchronizes on it.
   */
  private static final ArrayDeque<MultiRect> POOL = new ArrayDeque<>();

  @NonNull
  public static MultiRect obtain() {
    MultiRect rect;
    synchronized (POOL) {
      rect = POOL.poll();
    }
    if (rect == null) {
      return new MultiRect();
    }
    // Pooled rects still hold their last values, so they are emptied before reuse.
    rect.setEmpty();
    return rect;
  }

  @NonNull
  public static MultiRect obtain(@NonNull Rect source) {
    MultiRect rect = obtain();
    rect.set(source);
    return rect;
  }

  @NonNull
  public static MultiRect obtain(@NonNull RectF source) {
    MultiRect rect = obtain();
    rect.set(source);
    return rect;
  }

  @NonNull
  public static MultiRect obtain(float left, float top, float right, float bottom) {
    MultiRect rect = obtain();
    rect.set(left, top, right, bottom);
    return rect;
  }

  /** The largest rect of aspect width:height centred in (0, 0, referenceWidth, referenceHeight). */
  @NonNull
  public static MultiRect generateCenteredRect(float width, float height, float referenceWidth, float referenceHeight) {
    MultiRect rect = obtain();
    // With a zero side, the rect stays empty at (0, 0, 0, 0).
    if (width != 0 && height != 0) {
      // The smaller scale fits both sides; 4x3 in 100x100 gives min(25, 33.3) = 25, a 100x75 rect
      // at (0, 12.5, 100, 87.5).
      float scale = Math.min(referenceWidth / width, referenceHeight / height);
      float halfWidth = width * scale / 2;
      float halfHeight = height * scale / 2;
      rect.set(referenceWidth / 2 - halfWidth, referenceHeight / 2 - halfHeight,
          referenceWidth / 2 + halfWidth, referenceHeight / 2 + halfHeight);
    }
    return rect;
  }

  public void recycle() {
    synchronized (POOL) {
      POOL.push(this);
    }
  }

  public void addMargin(float margin) {
    // A negative inset moves each side outward, so width and height each grow by twice the margin.
    inset(-margin, -margin);
  }

  /** Grows width and height about the centre to at least the size. */
  public void setMinSize(float size) {
    // Width 10, size 40, centre 50 gives left 30 and right 70; a side already at least the size is
    // left alone.
    if (width() < size) {
      float centerX = centerX();
      left = centerX - size / 2;
      right = centerX + size / 2;
    }
    if (height() < size) {
      float centerY = centerY();
      top = centerY - size / 2;
      bottom = centerY + size / 2;
    }
  }

  @NonNull
  @Size(2)
  public float[] getEdgePos(@NonNull RectEdge edge) {
    switch (edge) {
      case TOP_LEFT:
        return new float[]{left, top};
      case TOP_RIGHT:
        return new float[]{right, top};
      case BOTTOM_RIGHT:
        return new float[]{right, bottom};
      // BOTTOM_LEFT falls through to the default.
      default:
        return new float[]{left, bottom};
    }
  }
}
