package ly.img.android.pesdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.view.MotionEvent;

import java.util.ArrayDeque;

import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * Follows one gesture: takes its screen events with {@link #set} and gives the positions in image
 * space, and the change since the last checkpoint.
 */
public class TransformedMotionEvent {
  private static final Transformation IDENTITY = Transformation.permanent();

  private final Transformation imageToScreen = Transformation.permanent();
  private MotionEvent event;
  private boolean checkpoint;
  private int checkpointPointerCount = 0;
  private float[] checkpointPosition0;
  private float[] checkpointPosition1;
  private float[] fixedCenterPoint;
  private TransformedMotionEvent screenEvent;

  public void set(@NonNull MotionEvent screenEvent, @NonNull Transformation imageToScreen) {
    if (event != null) {
      // The copy from the last set is recycled; the caller's event is copied because its owner may
      // recycle it.
      event.recycle();
    }
    event = MotionEvent.obtain(screenEvent);
    this.imageToScreen.set(imageToScreen);
    // A fixed centre holds for one event only.
    fixedCenterPoint = null;
    int pointerCount = event.getPointerCount();
    // A new pointer count, such as a second finger landing, restarts the measurement so the
    // difference doesn't jump.
    checkpoint = event.getActionMasked() == MotionEvent.ACTION_DOWN || pointerCount != checkpointPointerCount;
    if (checkpoint) {
      checkpointPointerCount = pointerCount;
      checkpointPosition0 = getPosition(0);
      checkpointPosition1 = pointerCount > 1 ? getPosition(1) : null;
    }
  }

  /** True when the event starts the gesture or its pointer count differs from the last checkpoint's. */
  public boolean isCheckpoint() {
    return checkpoint;
  }

  @NonNull
  @Size(2)
  public float[] getPosition(int pointerIndex) {
    float[] position = {event.getX(pointerIndex), event.getY(pointerIndex)};
    // A singular imageToScreen inverts to identity, so positions then stay in screen pixels.
    Transformation screenToImage = imageToScreen.obtainInverted();
    screenToImage.mapPoints(position);
    screenToImage.recycle();
    return position;
  }

  @NonNull
  public TransformedMotionEvent getScreenEvent() {
    if (screenEvent == null) {
      screenEvent = new TransformedMotionEvent();
    }
    // IDENTITY keeps positions in screen pixels. The same instance is reused, so its checkpoint
    // carries over between calls.
    screenEvent.set(event, IDENTITY);
    return screenEvent;
  }

  /** Until the next {@link #set}, pointer 0 is measured against this point (image space). */
  public void setFixedCenterPoint(float x, float y) {
    fixedCenterPoint = new float[]{x, y};
  }

  /** The change since the checkpoint; recycle it. */
  @NonNull
  public TransformDiff getTransformDifference() {
    // Starts at no move, no turn and scale 1.
    TransformDiff diff = TransformDiff.obtain();
    float[] then0 = checkpointPosition0;
    float[] now0 = getPosition(0);
    // The line runs from pointer 0 to pointer 1, or to the fixed centre.
    float[] then1 = fixedCenterPoint != null ? fixedCenterPoint : checkpointPosition1;
    if (then1 == null) {
      // With a single pointer, only the translation is measured.
      diff.xDiff = now0[0] - then0[0];
      diff.yDiff = now0[1] - then0[1];
      return diff;
    }
    float[] now1 = fixedCenterPoint != null ? fixedCenterPoint : getPosition(1);
    // With a fixed centre there is no translation; the gesture turns and scales about that centre.
    if (fixedCenterPoint == null) {
      // The midpoint's move. Example: pointers going from (0,0) and (10,0) to (2,0) and (12,0)
      // give 2.
      diff.xDiff = (now0[0] + now1[0] - then0[0] - then1[0]) / 2;
      diff.yDiff = (now0[1] + now1[1] - then0[1] - then1[1]) / 2;
    }
    float lengthNow = (float) Math.hypot(now1[0] - now0[0], now1[1] - now0[1]);
    // Not wrapped, so the result lies between -360 and 360; going from 170 to -170 degrees gives
    // -340.
    diff.angleDiff = (float) Math.toDegrees(Math.atan2(now1[1] - now0[1], now1[0] - now0[0])
        - Math.atan2(then1[1] - then0[1], then1[0] - then0[0]));
    // Example: pointers 100 apart at the checkpoint and 150 apart now give 1.5. A zero starting
    // distance gives infinity or NaN.
    diff.scale = lengthNow / (float) Math.hypot(then1[0] - then0[0], then1[1] - then0[1]);
    // The current pointer distance in screen pixels.
    diff.distance = imageToScreen.mapRadius(lengthNow);
    return diff;
  }

  public static float calcSnapArea(float distance, float snapRangeInDp, float density) {
    // Example: a distance of 200 with a range of 20 dp at density 2 gives 5.
    return distance / (snapRangeInDp * density);
  }

  /**
   * Wraps the angle to [0, 360); between neighbouring snap points p < q, angles within snapArea of
   * p or q give that point, and the rest maps linearly onto (p, q).
   */
  public static float mapToSnapSystem(float angle, float[] sortedSnapPoints, float snapArea) {
    // Snap points must be sorted ascending within 0..360; an angle above the last point is
    // returned unchanged.
    angle = MathUtils.wrapTo360(angle);
    for (int i = 1; i < sortedSnapPoints.length; i++) {
      float p = sortedSnapPoints[i - 1];
      float q = sortedSnapPoints[i];
      if (angle <= q) {
        if (angle <= p + snapArea) {
          return p;
        }
        // When the two areas overlap, p is checked first and wins.
        if (angle >= q - snapArea) {
          return q;
        }
        // Example: with p 0, q 90 and snapArea 10, 5 gives 0, 85 gives 90, 45 stays 45, and 20
        // gives about 12.9.
        return p + (angle - p - snapArea) * (q - p) / (q - p - 2 * snapArea);
      }
    }
    return angle;
  }

  /** The inverse of {@link #mapToSnapSystem}; a snap point gives itself. */
  public static float mapFromSnapSystem(float angle, float[] sortedSnapPoints, float snapArea) {
    angle = MathUtils.wrapTo360(angle);
    for (int i = 1; i < sortedSnapPoints.length; i++) {
      float p = sortedSnapPoints[i - 1];
      float q = sortedSnapPoints[i];
      if (angle <= q) {
        // A snap point maps to itself, as the whole area around it collapsed into it.
        if (angle == p || angle == q) {
          return angle;
        }
        // Example: with p 0, q 90 and snapArea 10, 12.9 gives 10 + 12.9 * 70 / 90, which is about
        // 20.
        return p + snapArea + (angle - p) * (q - p - 2 * snapArea) / (q - p);
      }
    }
    return angle;
  }

  public static class TransformDiff {
    private static final ArrayDeque<TransformDiff> POOL = new ArrayDeque<>();

    public float xDiff;
    public float yDiff;
    public float angleDiff;
    public float scale;
    public float distance;

    /**
     * Private, so only getTransformDifference hands them out; every field is reset on each call.
     */
    private static TransformDiff obtain() {
      TransformDiff diff;
      synchronized (POOL) {
        diff = POOL.poll();
      }
      if (diff == null) {
        diff = new TransformDiff();
      }
      diff.xDiff = 0;
      diff.yDiff = 0;
      diff.angleDiff = 0;
      diff.scale = 1;
      diff.distance = 0;
      return diff;
    }

    public void recycle() {
      synchronized (POOL) {
        // Once recycled, the next obtain may hand it out again, so the caller must stop using it.
        POOL.push(this);
      }
    }
  }
}
