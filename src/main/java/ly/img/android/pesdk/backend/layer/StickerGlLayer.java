/*
 * Draws one image sticker onto the editor preview through an OpenGL texture, draws corner marks
 * and border lines around it while it is in edit mode, turns touch gestures into sticker position,
 * rotation and size, and paints the sticker into image chunks on export. The texture is a
 * scaled-down copy of the sticker: loadBitmapCache picks a pixel budget from the sticker's
 * on-image size, and LoadPictureCacheTask fills the texture on a worker thread, then posts
 * setImageDimensionTask back to the main thread. The fields cacheIsLoading, wantRefresh,
 * cachePixelSize and loadCachePixelSize are shared between the main thread, the GL thread and that
 * worker. imageContext is assigned only in setImageRect, so the drawing, touch and cache methods
 * that read it depend on that call having run first.
 */
package ly.img.android.pesdk.backend.layer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.opengl.canvas.GlLayerRect;
import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.layer.base.GlLayer;
import ly.img.android.pesdk.backend.layer.base.RenderToCanvasLayerI;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.constant.RectEdge;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw;
import ly.img.android.pesdk.utils.MathUtils;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

@SuppressLint("ViewConstructor")
public class StickerGlLayer extends GlLayer
    implements RenderToCanvasLayerI, EventListenerInterface<ImageStickerLayerSettings.Event> {

  /**
   * Colour the sticker shader gets for outside lines, as RGBA components in the range 0 to 1: an
   * opaque dark grey with all three colour channels at 24 out of 255.
   */
  public static final float[] OUTSIDE_COLOR_RGBA = new float[]{
      24f / 255f,
      24f / 255f,
      24f / 255f,
      1f
  };

  /**
   * White with alpha 0x99, i.e. 153 of 255, so the border lines are partly see-through while the
   * corner marks use fully opaque white.
   */
  public static int LINE_COLOR = 0x99_FF_FF_FF;
  public static int EDGE_COLOR = Color.WHITE;
  /**
   * Pixel counts, not a side length: 128 × 128 = 16384 is both the smallest texture budget and the
   * smallest change in budget that triggers a reload.
   */
  public static int CACHE_THRESHOLD = 128 * 128;

  /**
   * These sizes are in dp; each use multiplies them by uiDensity and, where drawn in sticker
   * space, divides by the transformation's scale.
   */
  public static float EDGE_THICKNESS = 2;
  public static float BORDER_THICKNESS = EDGE_THICKNESS;
  public static float EDGE_WIDTH = 14;
  public static float EDGE_HEIGHT = EDGE_WIDTH;

  /**
   * Each border line stops this far from a corner, which is the corner mark's arm length plus its
   * stroke, so 14 + 2 = 16 dp, leaving the mark room.
   */
  public static float LINE_WIDTH_OFFSET = EDGE_WIDTH + EDGE_THICKNESS;
  public static float LINE_HEIGHT_OFFSET = EDGE_HEIGHT + EDGE_THICKNESS;
  public static float TOUCH_OFFSET = 20;
  public static float SNAP_RANGE_IN_DP = 14;
  /**
   * Snap angles in degrees, kept ascending; both 0 and 360 are listed so angles just below a full
   * turn snap as well.
   */
  public static float[] SORTED_SNAP_POINTS = new float[]{
      0,
      90,
      180,
      270,
      360
  };

  /**
   * Sticker-to-stage matrix rebuilt on each GL draw; it is kept apart from stickerUiMatrix, which
   * the main-thread drawing and touch methods rebuild.
   */
  private final Transformation stickerGlMatrix = Transformation.permanent();
  private final Transformation stickerUiMatrix = Transformation.permanent();
  private final String renderTaskID = "StickerRenderer" + System.identityHashCode(this);
  private Paint uiPaint;
  /**
   * Sticker state captured at a gesture checkpoint; later motion events add their transform
   * difference to these values.
   */
  private float startX = 0;
  private float startY = 0;
  private float startScale = 1f;
  private float startAngle = 0;
  private int screenWidth;
  private int screenHeight;
  /**
   * Pixel budget of the current or pending texture; -1 means no texture has been requested, which
   * forces the next loadBitmapCache to start a load.
   */
  private long cachePixelSize = -1;
  /**
   * Budget handed to the worker; generateTexture reads it instead of cachePixelSize.
   */
  private long loadCachePixelSize = -1;
  /**
   * Upper bound on the budget; generateTexture sets it to the source's own pixel count for raster
   * sources, and to Integer.MAX_VALUE for vector sources.
   */
  private long maxCachePixelSize = Long.MAX_VALUE;
  @NonNull
  private Rect imageRect = new Rect();
  private int stickerWidth;
  private int stickerHeight;
  private ImageStickerLayerSettings settings;
  private Paint paint = new Paint();
  private LoadPictureCacheTask loadPictureCacheTask = new LoadPictureCacheTask();
  private Path path = new Path();
  /**
   * Sticker position, rotation and radius in imageRect coordinates; rebuilt by setImageRect.
   */
  private ImageStickerLayerSettings.ScaleContext imageContext;
  private GlLayerRect glLayerRect;
  private GlCanvasTexture glTexture;
  private GlProgramStickerDraw glProgramSticker;
  private DisplayMetrics dm;
  /**
   * True while a worker load is queued or running; cleared by onPostExecute, and while set,
   * loadBitmapCache starts nothing and refresh defers itself through wantRefresh.
   */
  private boolean cacheIsLoading = false;
  private boolean startMotionWithFixedCenterPoint = false;
  /**
   * Set once imageRect has a width and the initial placement has run; until then loadCacheTask
   * keeps reposting itself.
   */
  private boolean initialTextureRendered = false;

  public StickerGlLayer(StateHandler stateHandler, ImageStickerLayerSettings settings) {
    super(stateHandler);
    this.settings = settings;

    setWillDrawUi(true);

    init();
  }

  private void init() {
    dm = getResources().getDisplayMetrics();

    this.uiPaint = new Paint();
    uiPaint.setAlpha(255);
    uiPaint.setFilterBitmap(true);
    uiPaint.setAntiAlias(true);

    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;

    // setImageDimensions is posted to the main thread, so at construction time it only does
    // something if imageRect already has a width.
    ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        setImageDimensions();
      }
    });
    render();
  }

  @Override
  @MainThread
  public void onActivated() {
    super.onActivated();
  }

  @Override
  @MainThread
  public void onDeactivated() {
    super.onDeactivated();
  }

  /**
   * Runs its body at most once per layer, on the first call after imageRect has a nonzero width.
   * If the settings hold no saved position, the sticker is centred in the visible image region,
   * converted into image coordinates through the inverted UI transformation. Its rotation is the
   * negative of the view rotation, and its radius is 75% of the shorter side. For example, a
   * visible area of 1000 × 800 gives a radius of 600.
   */
  @AnyThread
  protected void setImageDimensions() {
    if (imageRect.width() != 0 && !initialTextureRendered) {
      initialTextureRendered = true;
      if (!settings.hasInitialPosition()) {
        // Init sticker position
        MultiRect visibleArea = MultiRect.obtain();
        showState.getVisibleImageRegion(transformationUiSafe, visibleArea);
        Transformation inverted = transformationUiSafe.obtainInverted();
        inverted.mapRectInside(visibleArea, true);
        inverted.recycle();

        imageContext.setStickerPosition(
            visibleArea.centerX(),
            visibleArea.centerY(),
            -transformationUiSafe.getRotation(),
            Math.min(visibleArea.width(), visibleArea.height()) * .75f);

        visibleArea.recycle();

        TransformSettings transformSettings = getStateHandler().getStateModel(TransformSettings.class);
        if (transformSettings.isHorizontalFlipped()) {
          this.settings.flipVertical();
        }
      }
      render();
    }
  }

  /**
   * Besides storing the source size, this records w / h as the serialised aspect, e.g. 400 × 200
   * gives 2.0, and requests a redraw; it is also called from the worker thread in generateTexture.
   */
  private void setSourceSize(int w, int h) {
    this.stickerWidth = w;
    this.stickerHeight = h;
    settings.setSerializeAspect((double) w / (double) h);
    render();
  }

  /**
   * Reads the size straight from the image source, without loading a bitmap; renderToCanvas uses
   * it when no texture load has set stickerWidth yet.
   */
  private void loadFullSize() {
    ImageSource imageSource = settings.getStickerConfig().getStickerSource();
    ImageSize size = imageSource.getSize();
    setSourceSize(size.width, size.height);
  }

  @Override
  @MainThread
  public void onDrawUI(Canvas canvas) {
    super.onDrawUI(canvas);

    if (settings.isInEditMode()) {
      // The rect is in sticker-local coordinates; the 10 dp margin is converted to image units
      // with mapRadius of the inverted UI transformation, so the frame sits a fixed screen
      // distance outside the sticker at any zoom.
      MultiRect destinationRect = getStickerDestinationRect(imageContext);

      Transformation invertedTransformation = transformationUiSafe.obtainInverted();
      destinationRect.addMargin(invertedTransformation.mapRadius(this.dm.density * 10));
      invertedTransformation.recycle();

      float scale = transformationUiSafe.getScale();
      // The minimum size is 2.1 corner-mark lengths in screen pixels divided by the view scale, so
      // two opposite corner marks never overlap: at 14 dp, density 2 and scale 1 that is 58.8.
      destinationRect.setMinSize(EDGE_HEIGHT * uiDensity * 2.1f / scale);
      // The sticker matrix is followed by the UI transformation, so stickerUiMatrix maps
      // sticker-local points straight to screen pixels.
      setStickerMatrix(stickerUiMatrix, imageContext);
      stickerUiMatrix.postConcat(transformationUiSafe);
      drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.TOP_LEFT);
      drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.TOP_RIGHT);
      drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.BOTTOM_RIGHT);
      drawEdge(canvas, destinationRect, stickerUiMatrix, RectEdge.BOTTOM_LEFT);

      drawBorderLines(canvas, destinationRect, stickerUiMatrix);
      destinationRect.recycle();
    }
  }

  /**
   * Builds the sticker's rect with generateCenteredRect from the sticker's pixel size and the
   * context's radius, then moves its centre to (0, 0). Placement is left to setStickerMatrix.
   * Returns a pooled rect that the caller must recycle.
   */
  @NonNull
  @AnyThread
  public MultiRect getStickerDestinationRect(ImageStickerLayerSettings.ScaleContext scaleContext) {
    MultiRect rect = MultiRect.generateCenteredRect(
        this.stickerWidth,
        this.stickerHeight,
        scaleContext.getStickerRadius(),
        scaleContext.getStickerRadius());
    rect.offset(-rect.centerX(), -rect.centerY());
    return rect;
  }

  /**
   * Order matters: the local origin is first translated to the sticker centre, then mirrored
   * horizontally about that centre if flipped, then rotated about it. The mirror therefore comes
   * before the rotation, and neither shifts the centre itself.
   */
  @AnyThread
  public void setStickerMatrix(Transformation stickerMatrix, ImageStickerLayerSettings
      .ScaleContext scaleContext) {
    stickerMatrix.reset();
    stickerMatrix.postTranslate(scaleContext.getStickerX(), scaleContext.getStickerY());
    if (scaleContext.isHorizontalFlipped()) {
      stickerMatrix.postScale(-1, 1, scaleContext.getStickerX(), scaleContext.getStickerY());
    }
    stickerMatrix.postRotate(
        scaleContext.getStickerRotation(),
        scaleContext.getStickerX(),
        scaleContext.getStickerY());
  }

  /**
   * Builds an L-shaped mark whose corner is at (0, 0) and whose arms point into the rect. It then
   * moves the mark to the rect's corner and maps it to the screen. Arm lengths are divided by the
   * transformation's scale, so after mapping they are EDGE_WIDTH dp long at any zoom. The stroke
   * width is set in screen pixels because the path is transformed before it is drawn. Any RectEdge
   * other than the four corners throws.
   */
  private void drawEdge(Canvas canvas, MultiRect rect, Transformation transformation, @NonNull RectEdge edge) {

    uiPaint.setColor(EDGE_COLOR);
    uiPaint.setStyle(Paint.Style.STROKE);
    uiPaint.setStrokeWidth(EDGE_THICKNESS * uiDensity);

    float scale = transformation.getScale();
    path.reset();
    switch (edge) {
      case TOP_LEFT:
        path.moveTo(0, EDGE_HEIGHT * uiDensity / scale);
        path.lineTo(0, 0);
        path.lineTo(EDGE_WIDTH * uiDensity / scale, 0);
        break;

      case TOP_RIGHT:
        path.moveTo(0, EDGE_HEIGHT * uiDensity / scale);
        path.lineTo(0, 0);
        path.lineTo(-EDGE_WIDTH * uiDensity / scale, 0);
        break;

      case BOTTOM_RIGHT:
        path.moveTo(0, -EDGE_HEIGHT * uiDensity / scale);
        path.lineTo(0, 0);
        path.lineTo(-EDGE_WIDTH * uiDensity / scale, 0);
        break;

      case BOTTOM_LEFT:
        path.moveTo(0, -EDGE_HEIGHT * uiDensity / scale);
        path.lineTo(0, 0);
        path.lineTo(EDGE_WIDTH * uiDensity / scale, 0);
        break;

      default:
        throw new RuntimeException("EDGE unknown");
    }

    float[] pos = rect.getEdgePos(edge);
    path.offset(pos[0], pos[1]);

    path.transform(transformation);

    uiPaint.setAlpha(Color.alpha(EDGE_COLOR));
    canvas.drawPath(path, uiPaint);
  }

  private void drawBorderLines(Canvas canvas, RectF rect, Transformation transformation) {

    uiPaint.setColor(LINE_COLOR);
    uiPaint.setStyle(Paint.Style.STROKE);
    uiPaint.setStrokeWidth(BORDER_THICKNESS * uiDensity);

    float scale = transformation.getScale();
    // Offsets are divided by the scale for the same reason as in drawEdge, so the corner gaps keep
    // a constant on-screen size.
    float offsetX = LINE_WIDTH_OFFSET * uiDensity / scale;
    float offsetY = LINE_HEIGHT_OFFSET * uiDensity / scale;

    // Four segments stored as start and end point pairs, in the order top, left, right and bottom,
    // each shortened at both ends so it stops short of the corner marks.
    float[] lines = new float[]{
        rect.left + offsetX, rect.top,
        rect.right - offsetX, rect.top,

        rect.left, rect.top + offsetY,
        rect.left, rect.bottom - offsetY,

        rect.right, rect.top + offsetY,
        rect.right, rect.bottom - offsetY,

        rect.left + offsetX, rect.bottom,
        rect.right - offsetX, rect.bottom,
    };
    // Points are mapped before drawing, so the stroke width stays in screen pixels rather than
    // being scaled.
    transformation.mapPoints(lines);

    uiPaint.setAlpha(Color.alpha(LINE_COLOR));
    canvas.drawLines(lines, uiPaint);
  }

  @Override
  protected void onAttachedToUI(StateHandler stateHandler) {
    super.onAttachedToUI(stateHandler);
    // Registers for settings events so onStateChangeEvent can redraw or reload the texture;
    // onDetachedFromUI removes the registration again.
    settings.addCallback(this);
  }

  @Override
  protected void onDetachedFromUI(StateHandler stateHandler) {
    super.onDetachedFromUI(stateHandler);
    if (settings != null) {
      settings.removeCallback(this);
    }
  }

  @MainThread
  public void onMotionEvent(@NonNull TransformedMotionEvent event) {
    if (settings.isInEditMode()) {
      ImageStickerLayerSettings.ScaleContext scaleContext = this.imageContext;
      // A checkpoint captures the current sticker state as the base for the motion events that
      // follow.
      if (event.isCheckpoint()) {
        startX = scaleContext.getStickerX();
        startY = scaleContext.getStickerY();
        float stickerAngle = scaleContext.getStickerRotation();
        startScale = scaleContext.getStickerRadius();

        RectEdge edge = getTouchedEdge(event.getScreenEvent().getPosition(0));
        // A gesture that starts within reach of a corner mark pins the gesture centre to the
        // sticker centre, so dragging a corner scales and rotates around the middle.
        startMotionWithFixedCenterPoint = edge != null;
        if (startMotionWithFixedCenterPoint) {
          event.setFixedCenterPoint(startX, startY);
        }
        TransformedMotionEvent.TransformDiff diff = event.getTransformDifference();
        float pointDistance = diff.distance;
        diff.recycle();

        // The snap area grows with the distance between the touch points, through calcSnapArea,
        // and is capped at 20.
        float snapArea = Math.min(20, TransformedMotionEvent.calcSnapArea(pointDistance, SNAP_RANGE_IN_DP, uiDensity));


        // The base angle goes through mapFromSnapSystem here, while each later angle goes through
        // mapToSnapSystem, with the same snap points and cap on both sides.
        this.startAngle = TransformedMotionEvent.mapFromSnapSystem(stickerAngle, SORTED_SNAP_POINTS, snapArea);
      } else {
        // The centre has to be pinned again on every event, because the checkpoint call affects
        // only that one event object.
        if (startMotionWithFixedCenterPoint) {
          event.setFixedCenterPoint(startX, startY);
        }
        TransformedMotionEvent.TransformDiff diff = event.getTransformDifference();
        float stickerX = startX + diff.xDiff;
        float stickerY = startY + diff.yDiff;
        float actualAngle = MathUtils.wrapTo360(startAngle + diff.angleDiff);
        float stickerScale = startScale * diff.scale;
        float pointDistance = diff.distance;
        diff.recycle();

        float snapArea = Math.min(20, TransformedMotionEvent.calcSnapArea(pointDistance, SNAP_RANGE_IN_DP, uiDensity));

        float stickerAngle = TransformedMotionEvent.mapToSnapSystem(actualAngle, SORTED_SNAP_POINTS, snapArea);

        // The sticker centre is kept inside the stage, and the overshoot is moved into the base.
        // For example, with stage.left 0 and a computed stickerX of -30, startX gains 30 and
        // stickerX becomes 0. A later drag back to the right then moves the sticker at once.
        if (stage.left > stickerX) {
          startX += stage.left - stickerX;
          stickerX = stage.left;
        }
        if (stage.right < stickerX) {
          startX += stage.right - stickerX;
          stickerX = stage.right;
        }
        if (stage.top > stickerY) {
          startY += stage.top - stickerY;
          stickerY = stage.top;
        }
        if (stage.bottom < stickerY) {
          startY += stage.bottom - stickerY;
          stickerY = stage.bottom;
        }

        scaleContext.setStickerPosition(stickerX, stickerY, stickerAngle, stickerScale);
      }
      render();
    }
  }

  @Override
  public boolean doRespondOnClick(@NonNull TransformedMotionEvent event) {
    return isInBitmap(event);
  }

  @Override
  public boolean isRelativeToCrop() {
    return false;
  }

  /**
   * Maps the touch point through the inverted sticker matrix into sticker-local coordinates and
   * tests it against the sticker rect plus a margin of density × 10. The point array returned by
   * getPosition is overwritten.
   */
  protected boolean isInBitmap(@NonNull TransformedMotionEvent event) {
    MultiRect desRect = this.getStickerDestinationRect();
    desRect.addMargin(this.dm.density * 10);

    float[] point = event.getPosition(0);

    setStickerMatrix(stickerUiMatrix, imageContext);
    Transformation inverted = stickerUiMatrix.obtainInverted();
    inverted.mapPoints(point);
    inverted.recycle();
    boolean contains = desRect.contains(point[0], point[1]);
    desRect.recycle();
    return contains;
  }

  /**
   * Runs on the GL thread and creates a 1 × 1 placeholder texture; its real size is set in
   * generateTexture, which loadCacheTask starts on the main thread.
   */
  @Override
  public void glSetup() {
    this.glLayerRect = new GlLayerRect();
    this.glTexture = new GlCanvasTexture(1, 1);
    glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    glProgramSticker = new GlProgramStickerDraw();

    glProgramSticker.setUseDynamicInput(true);

    ThreadUtils.postToMainThread(loadCacheTask);
  }

  @Override
  protected void onDrawLayer() {
    // Sticker-local coordinates to GL stage coordinates; the same rect and matrix define both the
    // drawn shape and the background texture lookup.
    setStickerMatrix(stickerGlMatrix, imageContext);
    stickerGlMatrix.postConcat(transformationGlSafe);

    MultiRect destinationRect = getStickerDestinationRect(imageContext);

    glLayerRect.setShape(destinationRect, stickerGlMatrix, this.stage.width(), this.stage.height());

    MultiRect cropRect = this.showState.getVisibleImageRegion(transformationGlSafe, MultiRect.obtain());
    glLayerRect.setBackgroundTexture(destinationRect, stickerGlMatrix, cropRect);
    // The visible region is passed to the shader as fractions of the stage. For example, a 1000 ×
    // 500 stage with a crop centred at (500, 250) measuring 800 × 400 gives range (0.5, 0.5, 0.8,
    // 0.8) and a line aspect of 2.
    float rangeX = cropRect.centerX() / stage.width();
    float rangeY = cropRect.centerY() / stage.height();
    float rangeWidth = cropRect.width() / stage.width();
    float rangeHeight = cropRect.height() / stage.height();
    float lineAspect = (float) stage.width() / (float) stage.height();

    // Both pooled rects are recycled only after every value read from them has been copied into
    // locals.
    destinationRect.recycle();
    cropRect.recycle();

    glLayerRect.enable(glProgramSticker);
    glProgramSticker.setUniformImage(glTexture);
    glProgramSticker.setAndroidColorMatrix(settings.getColorMatrix());
    glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA);
    glProgramSticker.setUniformOutsideLineAspect(lineAspect);
    glProgramSticker.setUniformOutsideRangeRect(rangeX, rangeY, rangeWidth, rangeHeight);

    glLayerRect.draw();

    glLayerRect.disable();

    // Posted after every GL draw, so the texture budget follows the sticker's current on-image
    // size.
    ThreadUtils.postToMainThread(loadCacheTask);
  }

  @Override
  public void render() {
    super.render();
  }


  /**
   * Maps pos into sticker-local coordinates, overwriting the array. It then returns the corner
   * closest to pos that lies strictly within TOUCH_OFFSET dp, converted into local units. If no
   * corner is that close, it returns null. The margin added to the rect matches the one in
   * onDrawUI, so the corners tested are the ones the user sees.
   */
  @MainThread
  public RectEdge getTouchedEdge(float[] pos) {
    MultiRect stickerRect = getStickerDestinationRect();

    Transformation invertedTransformation = transformationUiSafe.obtainInverted();
    stickerRect.addMargin(invertedTransformation.mapRadius(this.dm.density * 10));
    invertedTransformation.recycle();

    setStickerMatrix(stickerUiMatrix, imageContext);
    stickerUiMatrix.postConcat(transformationUiSafe);

    Transformation invertedStickerMatrix = stickerUiMatrix.obtainInverted();
    invertedStickerMatrix.mapPoints(pos);
    float nearestDistance = invertedStickerMatrix.mapRadius(TOUCH_OFFSET * uiDensity);
    invertedStickerMatrix.recycle();

    RectEdge nearestEdge = null;
    for (RectEdge edge : RectEdge.EDGES) {

      float[] edgePos = stickerRect.getEdgePos(edge);
      float distance = distance(pos, edgePos);
      if (distance < nearestDistance) {
        nearestDistance = distance;
        nearestEdge = edge;
      }
    }
    stickerRect.recycle();
    return nearestEdge;
  }

  @NonNull
  @AnyThread
  private MultiRect getStickerDestinationRect() {
    return getStickerDestinationRect(this.imageContext);
  }

  private float distance(@Size(2) float[] pos1, @Size(2) float[] pos2) {
    float dx = pos1[0] - pos2[0];
    float dy = pos1[1] - pos2[1];
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * The rect is copied into the layer's own Rect, and a fresh scaled context is generated from it;
   * this is the only place imageContext is assigned.
   */
  public void setImageRect(@NonNull Rect rect) {
    this.imageRect.set(rect);
    this.imageContext = this.settings.generateScaledContext(this.imageRect);
  }

  /**
   * Uses the area of the sticker rect in image units as the pixel budget; with an empty imageRect,
   * it only clears cacheIsLoading.
   */
  @AnyThread
  protected void loadBitmapCache() {
    if (imageRect.width() > 0 && imageRect.height() > 0) {
      MultiRect sizeRect = getStickerDestinationRect();
      loadBitmapCache(Math.round(sizeRect.width() * sizeRect.height()));
      sizeRect.recycle();
    } else {
      cacheIsLoading = false;
    }
  }

  /**
   * Clamps the budget to at least 16384, at most the screen's pixel count and at most
   * maxCachePixelSize. It starts a load only when no texture was requested yet, or when the budget
   * moved by at least the reload threshold. That threshold is the pixel count of a one-pixel ring
   * around the current texture, but never below 16384. The initial 1 × 1 texture gives 3 × 3 − 1 =
   * 8, so 16384 applies: a change from 60000 to 70000 reloads nothing.
   */
  @AnyThread
  protected void loadBitmapCache(long pixelSize) {
    if (pixelSize < CACHE_THRESHOLD) {
      pixelSize = CACHE_THRESHOLD;
    }
    if (pixelSize > screenHeight * screenWidth) {
      pixelSize = screenHeight * screenWidth;
    }
    if (pixelSize > maxCachePixelSize) {
      pixelSize = maxCachePixelSize;
    }

    if (cacheIsLoading) {
      return;
    }

    int cacheThreshold = glTexture == null ? 0 :
        ((glTexture.getTextureWidth() + 2) * (glTexture.getTextureHeight() + 2)
            - (glTexture.getTextureWidth() * glTexture.getTextureHeight()));
    if (cacheThreshold < CACHE_THRESHOLD) {
      cacheThreshold = CACHE_THRESHOLD;
    }

    if (cachePixelSize < 0 || Math.abs(pixelSize - cachePixelSize) >= cacheThreshold) {
      cacheIsLoading = true;
      // cachePixelSize is updated before the load finishes, so calls made while it runs compare
      // against the pending budget.
      loadCachePixelSize = pixelSize;
      cachePixelSize = pixelSize;
      ThreadUtils.getWorker().addTask(loadPictureCacheTask);
    }

  }

  @WorkerThread
  public void renderToCanvas(Canvas canvas, Rect fullImageRegion, Rect chunkRect, Transformation currentActiveTransformation) {
    // On export, the placement and source size are ensured first, since this may run before any
    // texture load has filled stickerWidth.
    setImageDimensions();
    if (this.stickerWidth < 1) {
      loadFullSize();
    }
    // The sticker is placed in full-image coordinates, and currentActiveTransformation then maps
    // that onto the chunk canvas.
    ImageStickerLayerSettings.ScaleContext fullImageContext = this.settings.generateScaledContext(fullImageRegion);

    Transformation matrix = Transformation.obtain();
    setStickerMatrix(matrix, fullImageContext);
    matrix.postConcat(currentActiveTransformation);

    MultiRect chunkMultiRect = MultiRect.obtain(chunkRect);
    MultiRect originRect = getStickerDestinationRect(fullImageContext);
    MultiRect destinationRect = MultiRect.obtain(originRect);
    matrix.mapRect(destinationRect);
    // Only chunks the mapped sticker actually overlaps are drawn; the overlap is then mapped back
    // into sticker-local coordinates for drawStickerSlice.
    if (RectF.intersects(chunkMultiRect, destinationRect)) {
      chunkMultiRect.intersect(destinationRect);

      Transformation inverted = matrix.obtainInverted();
      inverted.mapRect(chunkMultiRect);
      inverted.recycle();

      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      // The colour filter is built for each export, so colour-matrix changes reach the output.
      paint.setColorFilter(new ColorMatrixColorFilter(settings.getColorMatrix()));

      canvas.save();
      canvas.concat(matrix);

      drawStickerSlice(canvas, chunkMultiRect, originRect);
      canvas.restore();
    }
    chunkMultiRect.recycle();
    originRect.recycle();
    destinationRect.recycle();
    matrix.recycle();
  }

  @Override
  public Rect getResultRect(Rect fullImageRegion, float subSample) {
    return fullImageRegion;
  }

  @Override
  public boolean needFullImageRegion() {
    return true;
  }

  /**
   * The region only gates the draw: overlaps smaller than one unit on either side are skipped,
   * otherwise the whole bitmap is drawn into fullRange. The bitmap is fetched at fullRange's size,
   * capped at 2048 per side, and recycled right after use.
   */
  @WorkerThread
  public void drawStickerSlice(Canvas canvas, RectF region, RectF fullRange) {
    if (region.width() < 1 || region.height() < 1) {
      return;
    }
    ImageStickerAsset stickerConfig = settings.getStickerConfig();
    Bitmap sticker = stickerConfig.getStickerSource()
        .getBitmap(Math.min(2048, Math.round(fullRange.width())),
            Math.min(2048, Math.round(fullRange.height())),
            true
        );
    if (sticker != null) {
      canvas.drawBitmap(sticker, null, fullRange, paint);
      sticker.recycle();
    }
  }

  @Override
  public void onStateChangeEvent(ImageStickerLayerSettings.Event event) {
    // CONFIG reloads the texture, because the sticker source may have changed; STATE_REVERTED
    // reloads and redraws.
    switch (event) {
      case CONFIG:
        refresh();
        break;
      case POSITION:
      case EDIT_MODE:
      case PLACEMENT_INVALID:
        render();
        break;
      case STATE_REVERTED:
        refresh();
        render();
        break;
      case COLOR_FILTER:
        render();
        break;
    }
  }

  /**
   * Written and read from different threads, hence volatile; it records a refresh requested while
   * a load was running.
   */
  private volatile boolean wantRefresh = false;

  @MainThread
  protected void refresh() {

    if (cacheIsLoading) {
      wantRefresh = true;
      return;
    }
    this.cachePixelSize = -1;
    this.cacheIsLoading = false;
    loadBitmapCache();
  }

  /**
   * Posted by onPostExecute after each load, so placement can run once the texture exists and a
   * deferred refresh is not lost.
   */
  private ThreadUtils.MainThreadRunnable setImageDimensionTask = new ThreadUtils.MainThreadRunnable() {
    @Override
    public void run() {
      setImageDimensions();
      if (wantRefresh) {
        wantRefresh = false;
        refresh();
      }
    }
  };

  /**
   * Reposts itself and requests a redraw until initialTextureRendered is set, so the texture keeps
   * being requested until imageRect has a size.
   */
  private ThreadUtils.MainThreadRunnable loadCacheTask = new ThreadUtils.MainThreadRunnable() {
    @Override
    public void run() {
      loadBitmapCache();
      if (!initialTextureRendered) {
        ThreadUtils.postToMainThread(loadCacheTask);
        render();
      }
    }
  };

  /**
   * Worker task that fills glTexture; it is constructed with renderTaskID, which embeds the
   * layer's identity hash so each layer has its own ID.
   */
  private class LoadPictureCacheTask extends ThreadUtils.ReplaceThreadRunnable {
    private float scaleDown = 1;
    @Nullable
    private ImageStickerAsset imageConfig;

    private Paint paint;
    private Lock lock = new ReentrantLock();

    private LoadPictureCacheTask() {
      super(renderTaskID);
      paint = new Paint();
      paint.setAntiAlias(false);
      paint.setFilterBitmap(true);
    }

    @Override
    public synchronized void run() {
      // The lock and the synchronized methods keep runs of this task from overlapping; the sticker
      // config is read fresh on each run.
      lock.lock();
      scaleDown = 1;
      imageConfig = settings.getStickerConfig();
      generateTexture();
      // onPostExecute runs even when generateTexture returned early, so cacheIsLoading is always
      // cleared after a run that completes.
      onPostExecute();
      lock.unlock();
    }

    void onPostExecute() {
      cacheIsLoading = false;
      ThreadUtils.postToMainThread(setImageDimensionTask);
      StickerGlLayer.this.render();
    }

    synchronized void generateTexture() {

      // The budget is never below 16384 pixels; scaleDown is reset to 1 in run.
      double loadMaxSize = Math.max(loadCachePixelSize * scaleDown, CACHE_THRESHOLD);

      assert imageConfig != null;
      ImageSource imageSource = imageConfig.getStickerSource();
      ImageSize size = imageSource.getSize();

      setSourceSize(size.width, size.height);
      maxCachePixelSize = imageSource.isVector() ? Integer.MAX_VALUE : size.width * size.height;

      double aspect = (double) size.width / (double) size.height;

      // Splits the budget into sides that keep the source aspect, so that width × height ≈
      // loadMaxSize. For example, a budget of 60000 with aspect 1.5 gives sqrt(90000) = 300 by
      // sqrt(40000) = 200.
      int width = (int) Math.sqrt(loadMaxSize * aspect);
      int height = (int) Math.sqrt(loadMaxSize / aspect);

      Bitmap orgBitmap = imageSource.getBitmap(width, height, true);

      if (orgBitmap == null) {
        return;
      }


      // The texture is resized before its canvas is locked, so the canvas matches the new bitmap
      // size.
      glTexture.setSize(width, height);

      try {
        Canvas canvas = glTexture.lockCanvas();
        if (canvas == null) {
          orgBitmap.recycle();
          return;
        }

        // Clearing to transparent removes earlier pixels, because the texture may hold a previous,
        // differently sized load.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        MultiRect scaledDestination = MultiRect.obtain(0, 0, width, height);
        canvas.drawBitmap(orgBitmap, null, scaledDestination, paint);
        scaledDestination.recycle();
        orgBitmap.recycle();
      } finally {
        // Unlocking in finally also covers the early return when no canvas was available and any
        // exception thrown while drawing.
        glTexture.unlock();
      }
    }
  }
}
