/*
 * Backs a GL texture with an ARGB bitmap that worker threads draw into through a Canvas, and
 * uploads it lazily on the GL thread. One ReentrantLock guards the bitmap, canvas and changed
 * flag. lockCanvas holds the lock for the whole drawing until unlock, and bindTexture takes it
 * around the upload, so a half-drawn bitmap is never sent. The changed flag, set by drawing or
 * resizing, is cleared only after an upload.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.WorkerThread;

import java.util.concurrent.locks.ReentrantLock;

public class GlCanvasTexture {
  private final ReentrantLock lock = new ReentrantLock();
  private volatile Bitmap bitmap;
  private Canvas canvas;
  /**
   * Starts true so the first bind uploads the content.
   */
  private boolean changed = true;
  /**
   * 0 means no GL texture exists yet; it is generated at the first bind, on the GL thread.
   */
  private int textureHandle = 0;
  private int filter = GLES20.GL_LINEAR;
  private int wrap = GLES20.GL_CLAMP_TO_EDGE;

  public GlCanvasTexture(int width, int height) {
    setSize(width, height);
  }

  /**
   * Takes effect only at the next upload, since the parameters are set inside the changed branch
   * of bindTexture.
   */
  public void setBehave(int filter, int wrap) {
    this.filter = filter;
    this.wrap = wrap;
  }

  public int getTextureWidth() {
    return bitmap.getWidth();
  }

  public int getTextureHeight() {
    return bitmap.getHeight();
  }

  /** Takes a new bitmap when the size differs. */
  public void setSize(int width, int height) {
    lock.lock();
    try {
      if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        changed = true;
      }
    } finally {
      lock.unlock();
    }
  }

  /** Locks the content for drawing and marks it changed; call {@link #unlock()} after. */
  @WorkerThread
  public Canvas lockCanvas() {
    // The lock stays held after return, and unlock must follow on the same thread, because a
    // ReentrantLock belongs to the thread that locked it.
    lock.lock();
    changed = true;
    return canvas;
  }

  public void unlock() {
    lock.unlock();
  }

  /**
   * GL thread: binds the texture to the unit; uploads its content when it was never uploaded, or
   * when it changed and uploadChanges is set.
   */
  public void bindTexture(int unit, boolean uploadChanges) {
    // The first bind always uploads, even when uploadChanges is false.
    boolean upload = textureHandle == 0 || uploadChanges;
    if (textureHandle == 0) {
      int[] handles = new int[1];
      GLES20.glGenTextures(1, handles, 0);
      textureHandle = handles[0];
    }
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
    if (upload) {
      lock.lock();
      try {
        // When nothing was drawn since the last upload, the texture keeps its content and the call
        // only binds.
        if (changed) {
          // texImage2D reallocates the texture at the bitmap's size, so a resize from setSize is
          // picked up here.
          GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
          changed = false;
        }
      } finally {
        lock.unlock();
      }
    }
  }
}
