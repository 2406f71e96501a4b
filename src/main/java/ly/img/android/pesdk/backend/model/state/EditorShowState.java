package ly.img.android.pesdk.backend.model.state;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

public class EditorShowState {
  private final Rect imageRect = new Rect();

  public synchronized void setImageRect(@NonNull Rect rect) {
    imageRect.set(rect);
  }

  /** Sets {@code out} to the bounding box of the image area mapped by {@code transformation}. */
  @NonNull
  public synchronized MultiRect getVisibleImageRegion(Transformation transformation, MultiRect out) {
    // Both methods lock this state, so the image rect can't change during the mapping.
    out.set(imageRect);
    // Under a rotation the box is larger than the image; a square turned 45 degrees gives about
    // 1.41 times its side.
    transformation.mapRect(out);
    return out;
  }
}
