/*
 * Holds one sticker's settings in volatile fields and tells listeners after each change by
 * dispatching an Event. Positions are stored relative to an image rect. ScaleContext converts them
 * to and from absolute coordinates for a given rect, keeping its own copy so that later changes to
 * the caller's rect don't move it. Listeners are called synchronously, on the thread that made the
 * change.
 */
package ly.img.android.pesdk.backend.model.state.layer;

import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.utils.MathUtils;

/**
 * One sticker's settings. The position is kept relative to an image rect: x as a fraction of its
 * width from its left, y of its height from its top, the radius as a fraction of its width.
 */
public class ImageStickerLayerSettings {

  public enum Event {
    CONFIG,
    POSITION,
    EDIT_MODE,
    PLACEMENT_INVALID,
    STATE_REVERTED,
    COLOR_FILTER
  }

  /**
   * Copy-on-write lets dispatch iterate while callbacks add or remove listeners; addIfAbsent skips
   * a listener already present.
   */
  private final CopyOnWriteArrayList<EventListenerInterface<Event>> callbacks = new CopyOnWriteArrayList<>();
  private volatile ImageStickerAsset stickerConfig;
  private volatile ColorMatrix colorMatrix = new ColorMatrix();
  private volatile boolean inEditMode = false;
  /**
   * Set only by setStickerPosition, and never cleared.
   */
  private volatile boolean hasInitialPosition = false;
  private volatile boolean horizontalFlipped = false;
  private volatile float stickerX;
  private volatile float stickerY;
  private volatile float stickerRotation;
  private volatile float stickerRadius;
  private double serializeAspect;

  public ImageStickerLayerSettings(@NonNull ImageStickerAsset stickerConfig) {
    this.stickerConfig = stickerConfig;
  }

  public boolean hasInitialPosition() {
    return hasInitialPosition;
  }

  @NonNull
  public ScaleContext generateScaledContext(@NonNull Rect rect) {
    return new ScaleContext(rect);
  }

  /** Flips vertically: the horizontal flag toggled and the sticker turned by 180 degrees. */
  public void flipVertical() {
    horizontalFlipped = !horizontalFlipped;
    // A rotation of 270 gives 450, which wraps to 90.
    stickerRotation = MathUtils.wrapTo360(stickerRotation + 180);
    dispatchEvent(Event.POSITION);
  }

  public boolean isInEditMode() {
    return inEditMode;
  }

  public void setInEditMode(boolean inEditMode) {
    this.inEditMode = inEditMode;
    dispatchEvent(Event.EDIT_MODE);
  }

  public ImageStickerAsset getStickerConfig() {
    return stickerConfig;
  }

  public void setStickerConfig(@NonNull ImageStickerAsset stickerConfig) {
    this.stickerConfig = stickerConfig;
    dispatchEvent(Event.CONFIG);
  }

  public ColorMatrix getColorMatrix() {
    return colorMatrix;
  }

  public void setColorMatrix(@NonNull ColorMatrix colorMatrix) {
    this.colorMatrix = colorMatrix;
    dispatchEvent(Event.COLOR_FILTER);
  }

  public void setSerializeAspect(double aspect) {
    this.serializeAspect = aspect;
  }

  public void addCallback(EventListenerInterface<Event> callback) {
    callbacks.addIfAbsent(callback);
  }

  public void removeCallback(EventListenerInterface<Event> callback) {
    callbacks.remove(callback);
  }

  public void dispatchEvent(Event event) {
    for (EventListenerInterface<Event> callback : callbacks) {
      // A listener that throws stops the listeners after it from being called.
      callback.onStateChangeEvent(event);
    }
  }

  public class ScaleContext {
    private final Rect rect;

    private ScaleContext(Rect rect) {
      this.rect = new Rect(rect);
    }

    public float getStickerX() {
      // With rect left 100 and width 400, stickerX 0.25 gives 200.
      return rect.left + stickerX * rect.width();
    }

    public float getStickerY() {
      return rect.top + stickerY * rect.height();
    }

    public float getStickerRotation() {
      return stickerRotation;
    }

    public float getStickerRadius() {
      // The radius is scaled by the rect's width only, whatever its height.
      return stickerRadius * rect.width();
    }

    public boolean isHorizontalFlipped() {
      return horizontalFlipped;
    }

    public void setStickerPosition(float x, float y, float rotation, float radius) {
      // These invert the getters; a rect with zero width or height divides by zero here.
      stickerX = (x - rect.left) / rect.width();
      stickerY = (y - rect.top) / rect.height();
      stickerRotation = rotation;
      stickerRadius = radius / rect.width();
      hasInitialPosition = true;
      // Dispatched only after all four values are written.
      dispatchEvent(Event.POSITION);
    }
  }
}
