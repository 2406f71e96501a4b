package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;
import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/** A pooled Matrix: take one with {@code obtain()}, give it back with {@link #recycle()}. */
public class Transformation extends Matrix {
  private static final ArrayDeque<Transformation> POOL = new ArrayDeque<>();

  /**
   * A fresh instance outside the pool, for fields kept for an object's lifetime.
   */
  @NonNull
  public static Transformation permanent() {
    return new Transformation();
  }

  @NonNull
  public static Transformation obtain() {
    Transformation transformation;
    synchronized (POOL) {
      transformation = POOL.poll();
    }
    if (transformation == null) {
      return new Transformation();
    }
    // A pooled matrix keeps its old values until it is reset to identity.
    transformation.reset();
    return transformation;
  }

  @NonNull
  public Transformation obtainInverted() {
    Transformation inverted = obtain();
    // When this matrix can't be inverted, invert returns false and leaves the result as obtained,
    // which is identity.
    invert(inverted);
    return inverted;
  }

  public void recycle() {
    synchronized (POOL) {
      POOL.push(this);
    }
  }

  public float getScale() {
    // mapRadius gives the mean radius of a mapped unit circle. With a uniform scale and a
    // rotation, that is the scale factor.
    return mapRadius(1);
  }

  public float getRotation() {
    float[] values = new float[9];
    getValues(values);
    // Example: a rotation by 90 degrees has MSCALE_X 0 and MSKEW_Y 1, giving 90.
    return (float) Math.toDegrees(Math.atan2(values[MSKEW_Y], values[MSCALE_X]));
  }

  /**
   * Maps the rect, then sets it to the largest axis-aligned rect centred on the mapped centre that
   * lies inside the mapped quad; with keepAspect it keeps the rect's aspect, else that of the mapped
   * bounding box.
   */
  public void mapRectInside(@NonNull MultiRect rect, boolean keepAspect) {
    float halfWidth = rect.width() / 2;
    float halfHeight = rect.height() / 2;
    float[] center = {rect.centerX(), rect.centerY()};
    mapPoints(center);
    if (!keepAspect) {
      mapRect(rect);
    }
    // With keepAspect the rect was never mapped, so this is its own aspect.
    float aspect = rect.width() / rect.height();

    // The quad is centrally symmetric, so the rect fits once two neighbouring corners, mapped back
    // into the source rect's axes, lie within its half sides.
    float[] corners = {aspect, 1, aspect, -1};
    Transformation inverted = obtainInverted();
    inverted.mapVectors(corners);
    inverted.recycle();
    // The target's half height; its half width is aspect times this.
    float halfSide = Float.MAX_VALUE;
    for (int i = 0; i < corners.length; i += 2) {
      // mapVectors ignores translation, so only the linear part bounds the size. The smallest
      // bound over both corners wins.
      halfSide = Math.min(halfSide, Math.min(halfWidth / Math.abs(corners[i]), halfHeight / Math.abs(corners[i + 1])));
    }
    rect.set(center[0] - aspect * halfSide, center[1] - halfSide, center[0] + aspect * halfSide, center[1] + halfSide);
  }
}
