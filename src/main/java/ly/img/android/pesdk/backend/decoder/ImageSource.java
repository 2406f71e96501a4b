package ly.img.android.pesdk.backend.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import ly.img.android.pesdk.backend.model.ImageSize;

public class ImageSource {
  private final Drawable drawable;

  public ImageSource(@NonNull Drawable drawable) {
    this.drawable = drawable;
  }

  @NonNull
  public ImageSize getSize() {
    return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
  }

  /** True when the image is drawn sharp at any size. */
  public boolean isVector() {
    // Any drawable other than a BitmapDrawable counts as vector.
    return !(drawable instanceof BitmapDrawable);
  }

  /**
   * A new bitmap with the image drawn over it; with keepAspect the side that would stretch is cut
   * to the image's aspect. Null when a side is under one pixel.
   */
  @Nullable
  @WorkerThread
  public Bitmap getBitmap(int width, int height, boolean keepAspect) {
    if (keepAspect) {
      // Example: a 200x100 image (aspect 2) asked for 300x300. Since 300 > 600 is false, the
      // height becomes 150, giving 300x150.
      double aspect = (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
      if (width > height * aspect) {
        width = (int) Math.round(height * aspect);
      } else {
        height = (int) Math.round(width / aspect);
      }
    }
    // Checked after the cut, since rounding can bring a side to zero.
    if (width < 1 || height < 1) {
      return null;
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // setBounds changes the shared drawable, so bounds and draw must not interleave with another
    // thread's call.
    synchronized (drawable) {
      drawable.setBounds(0, 0, width, height);
      drawable.draw(new Canvas(bitmap));
    }
    return bitmap;
  }
}
