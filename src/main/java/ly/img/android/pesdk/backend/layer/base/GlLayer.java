package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of the editor: its UI part is this view, drawn over the editor's GL surface, whose GL
 * thread calls {@link #glDraw()} for every frame.
 */
public abstract class GlLayer extends View {
  private final StateHandler stateHandler;
  /**
   * Read and written only in glDraw.
   */
  private boolean glSetupDone = false;

  protected final float uiDensity;
  /** Image space to stage pixels, one copy for the UI thread and one for the GL thread. */
  protected final Transformation transformationUiSafe = Transformation.permanent();
  protected final Transformation transformationGlSafe = Transformation.permanent();
  protected final EditorShowState showState;
  protected final Rect stage = new Rect();

  public GlLayer(@NonNull StateHandler stateHandler) {
    super(stateHandler.getContext());
    this.stateHandler = stateHandler;
    this.showState = stateHandler.getStateModel(EditorShowState.class);
    // The factor from dp to pixels.
    this.uiDensity = getResources().getDisplayMetrics().density;
  }

  public StateHandler getStateHandler() {
    return stateHandler;
  }

  protected void setWillDrawUi(boolean willDrawUi) {
    // With willNotDraw set, the view system skips onDraw, so onDrawUI runs only after
    // setWillDrawUi(true).
    setWillNotDraw(!willDrawUi);
  }

  @MainThread
  public void setTransformation(@NonNull Transformation transformation) {
    // Both copies are written here on the main thread from the same transformation.
    transformationUiSafe.set(transformation);
    transformationGlSafe.set(transformation);
    render();
  }

  /** The GL thread's frame: sets the layer up on its first call, then draws it. */
  public void glDraw() {
    if (!glSetupDone) {
      // Set before glSetup runs, so a glSetup that throws is not retried on the next frame.
      glSetupDone = true;
      glSetup();
    }
    onDrawLayer();
  }

  public void render() {
    // Unlike invalidate, postInvalidate may be called from any thread. The redraw then happens
    // later on the main thread.
    postInvalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    // The view's own area in pixels, with its origin at the view's top left.
    stage.set(0, 0, w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    onDrawUI(canvas);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    onAttachedToUI(stateHandler);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    onDetachedFromUI(stateHandler);
  }

  protected void onAttachedToUI(StateHandler stateHandler) {
  }

  protected void onDetachedFromUI(StateHandler stateHandler) {
  }

  @MainThread
  public void onActivated() {
  }

  @MainThread
  public void onDeactivated() {
  }

  @MainThread
  public void onDrawUI(Canvas canvas) {
  }

  public abstract boolean doRespondOnClick(@NonNull TransformedMotionEvent event);

  public abstract boolean isRelativeToCrop();

  public abstract void glSetup();

  protected abstract void onDrawLayer();
}
