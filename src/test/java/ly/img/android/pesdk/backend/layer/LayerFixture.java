/*
 * Base fixture for the sticker layer tests. Each test starts with a Robolectric activity, a
 * StateHandler and settings for a 200 x 100 red sticker. A StickerGlLayer is the activity's
 * content view, and the layer and EditorShowState get the same image rect. The helpers drain the
 * main looper and the worker thread, place and load the sticker, and feed the layer synthetic
 * touches. Tests that drag, draw the frame or read the texture call placeAndLoad before doing so.
 */
package ly.img.android.pesdk.backend.layer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Joins the layer as the editor does: a state handler, the settings and the layer in an activity window. */
@RunWith(RobolectricTestRunner.class)
public abstract class LayerFixture {
  /**
   * Shared by the layer, the show state and position(), so all positions are read in this 200 x
   * 100 space.
   */
  static final Rect IMAGE_RECT = new Rect(0, 0, 200, 100);

  protected Activity activity;
  protected StateHandler stateHandler;
  protected ImageStickerLayerSettings settings;
  protected StickerGlLayer layer;
  /**
   * A single instance that touch overwrites on every call. After a touch, tests can hand the last
   * event to doRespondOnClick.
   */
  protected final TransformedMotionEvent event = new TransformedMotionEvent();

  @Before
  public void setUp() {
    // Tests may call setUp again by hand to start over with a fresh activity, state handler and
    // layer.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    stateHandler = new StateHandler(activity);
    settings = new ImageStickerLayerSettings(asset(200, 100));
    layer = new StickerGlLayer(stateHandler, settings);
    activity.setContentView(layer);
    layer.setImageRect(IMAGE_RECT);
    stateHandler.getStateModel(EditorShowState.class).setImageRect(IMAGE_RECT);
  }

  /**
   * The sticker's aspect comes from the width and height given here. A 200 x 100 bitmap gives a
   * 2:1 sticker.
   */
  protected ImageStickerAsset asset(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    return new ImageStickerAsset(new ImageSource(new BitmapDrawable(activity.getResources(), bitmap)));
  }

  protected static void idle() {
    // Runs every task queued on Robolectric's main looper so far, such as the layer's pending
    // placement.
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected ImageStickerLayerSettings.ScaleContext position() {
    // Builds a new scale context on each call, so it reflects the settings as they are now.
    return settings.generateScaledContext(IMAGE_RECT);
  }

  /** Waits until the worker has run every task given to it so far. */
  protected static void awaitWorker() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    ThreadUtils.getWorker().addTask(new ThreadUtils.ReplaceThreadRunnable("awaitWorker") {
      @Override
      public void run() {
        done.countDown();
      }
    });
    // Fails the test if the marker task has not run within ten seconds. The idle afterwards runs
    // whatever the worker posted back to the main thread.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    idle();
  }

  /** Places the sticker and lets the worker load it, as the editor's first frame does. */
  protected void placeAndLoad() throws InterruptedException {
    // Drains the main looper before and after the two draws, then waits for the worker so the
    // texture load has finished.
    idle();
    layer.glDraw();
    layer.glDraw();
    idle();
    awaitWorker();
  }

  /**
   * The values come in x, y pairs, one per pointer, with ids 0, 1, and so on. An odd trailing
   * value is dropped by the integer division.
   */
  protected void touch(int action, float... xy) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down time and event time are 0, precision is 1, and the device, edge, source and flag fields
    // are 0.
    MotionEvent motionEvent = MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    // Copies the event under an identity transformation, and recycles the platform event only
    // after set.
    event.set(motionEvent, Transformation.permanent());
    motionEvent.recycle();
    // An up is only stored in event, never delivered. This ends a gesture and leaves the position
    // in event for doRespondOnClick.
    if (action != MotionEvent.ACTION_UP) {
      layer.onMotionEvent(event);
    }
  }
}
