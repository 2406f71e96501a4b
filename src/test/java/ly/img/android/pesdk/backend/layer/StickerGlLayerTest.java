/*
 * Drives StickerGlLayer through the fixture. It covers the first placement of a new sticker under
 * rotation and flip, edit-frame drawing, export through a colour matrix, one- and two-finger
 * gestures, corner drags, tap hit tests, and texture loading on the worker. Positions are read in
 * image coordinates through the scale context. In these tests a 2:1 sticker with radius 75 is
 * drawn 75 x 37.5, and a 1:3 sticker is drawn 25 x 75.
 */
package ly.img.android.pesdk.backend.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;

import org.junit.Test;

public class StickerGlLayerTest extends LayerFixture {

  /**
   * Compares centre, rotation and radius, each within 0.01.
   */
  private void assertPosition(float x, float y, float rotation, float radius) {
    ImageStickerLayerSettings.ScaleContext position = position();
    assertEquals(x, position.getStickerX(), 0.01f);
    assertEquals(y, position.getStickerY(), 0.01f);
    assertEquals(rotation, position.getStickerRotation(), 0.01f);
    assertEquals(radius, position.getStickerRadius(), 0.01f);
  }

  @Test
  public void placesANewStickerAtTheImageCentreUprightAndKeepsAGivenPlace() {
    idle();
    // The first idle places a new sticker at the image centre with radius 75 and rotation 0.
    assertPosition(100, 50, 0, 75);
    assertFalse(position().isHorizontalFlipped());

    setUp();
    Transformation turned = Transformation.permanent();
    // With the view turned 90 degrees about the centre, the new sticker gets rotation -90.
    turned.setRotate(90, 100, 50);
    layer.setTransformation(turned);
    idle();
    assertEquals(100, position().getStickerX(), 0.01f);
    assertEquals(50, position().getStickerY(), 0.01f);
    assertEquals(-90, position().getStickerRotation(), 0.01f);

    setUp();
    // A horizontally flipped transform gives the new sticker rotation 180, and its flipped flag is
    // set.
    stateHandler.getStateModel(TransformSettings.class).setHorizontalFlipped(true);
    idle();
    assertPosition(100, 50, 180, 75);
    assertTrue(position().isHorizontalFlipped());

    setUp();
    // A place set before the first idle is kept, not replaced by the centre.
    position().setStickerPosition(30, 40, 15, 20);
    idle();
    assertPosition(30, 40, 15, 20);
  }

  @Test
  public void drawsTheEditFrameOnlyInEditMode() throws InterruptedException {
    placeAndLoad();
    Bitmap empty = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
    // A mutable copy of the blank bitmap. sameAs then shows whether drawing changed any pixel.
    Bitmap ui = empty.copy(Bitmap.Config.ARGB_8888, true);
    layer.draw(new Canvas(ui));
    assertTrue(ui.sameAs(empty));

    settings.setInEditMode(true);
    // The sticker spans 62.5..137.5 by 31.25..68.75. The frame is 10 px out, at 52.5..147.5 by
    // 21.25..78.75. The corner marks are white and the edges are LINE_COLOR. The canvas draw
    // leaves the centre empty.
    layer.draw(new Canvas(ui));
    // The sticker is 75 x 37.5 around (100, 50), framed 10 px out.
    assertEquals(Color.WHITE, ui.getPixel(52, 28));
    assertEquals(Color.WHITE, ui.getPixel(147, 28));
    assertEquals(Color.WHITE, ui.getPixel(147, 71));
    assertEquals(Color.WHITE, ui.getPixel(52, 71));
    assertEquals(StickerGlLayer.LINE_COLOR, ui.getPixel(100, 21));
    assertEquals(StickerGlLayer.LINE_COLOR, ui.getPixel(52, 50));
    assertEquals(0, ui.getPixel(100, 50));
  }

  @Test
  public void exportsTheStickerThroughItsColourMatrix() {
    // The green row takes 1 x red and alpha is kept, so the red sticker exports as opaque green.
    settings.setColorMatrix(new ColorMatrix(new float[]{
        0, 0, 0, 0, 0,
        1, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 1, 0}));
    Rect full = new Rect(0, 0, 800, 400);
    Bitmap export = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
    layer.renderToCanvas(new Canvas(export), full, full, Transformation.permanent());
    // At four times scale, the 75 x 37.5 sticker becomes 300 x 150 around (400, 200), covering
    // 250..550 by 125..275. (255, 130) is just inside it and (245, 200) is just left of it.
    assertEquals(Color.GREEN, export.getPixel(400, 200));
    assertEquals(Color.GREEN, export.getPixel(255, 130));
    assertEquals(0, export.getPixel(245, 200));

    Bitmap chunk = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    // The region given is the 200 x 100 top-left corner of the 800 x 400 frame, which lies wholly
    // outside the sticker's 250..550 by 125..275 span there, so the chunk stays blank.
    layer.renderToCanvas(new Canvas(chunk), full, new Rect(0, 0, 200, 100), Transformation.permanent());
    assertTrue(chunk.sameAs(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void oneFingerMovesTheStickerWithinTheStage() throws InterruptedException {
    settings.setInEditMode(true);
    placeAndLoad();
    touch(MotionEvent.ACTION_DOWN, 100, 50);
    // The drag from the centre by (30, 20) moves the sticker by the same amount.
    touch(MotionEvent.ACTION_MOVE, 130, 70);
    assertPosition(130, 70, 0, 75);
    // A finger far past the right edge clamps the sticker's x to the layer width.
    touch(MotionEvent.ACTION_MOVE, 1000, 70);
    assertPosition(layer.getWidth(), 70, 0, 75);
    // Moving back 10 from the clamped spot gives width - 10. The overshoot past the edge is not
    // kept.
    touch(MotionEvent.ACTION_MOVE, 990, 70);
    assertPosition(layer.getWidth() - 10, 70, 0, 75);
  }

  @Test
  public void twoFingersScaleAndTurnWithSnapping() throws InterruptedException {
    settings.setInEditMode(true);
    placeAndLoad();
    touch(MotionEvent.ACTION_DOWN, 50, 50);
    // The pointer index 1, shifted into the action, makes this the second finger's down.
    touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 150, 50);
    // The finger gap grows from 100 to 200 about the same centre, so the radius doubles from 75 to
    // 150.
    touch(MotionEvent.ACTION_MOVE, 0, 50, 200, 50);
    assertPosition(100, 50, 0, 150);
    float dx = 50 * (float) Math.cos(Math.toRadians(85));
    float dy = 50 * (float) Math.sin(Math.toRadians(85));
    // The fingers are again 100 apart but turned to 85 degrees. The radius falls back to 75, and
    // the rotation snaps to 90.
    touch(MotionEvent.ACTION_MOVE, 100 - dx, 50 - dy, 100 + dx, 50 + dy);
    assertPosition(100, 50, 90, 75);
  }

  @Test
  public void aDragFromACornerTurnsAndScalesAboutTheCentre() throws InterruptedException {
    settings.setInEditMode(true);
    placeAndLoad();
    // The top right corner mark of the 75 x 37.5 sticker framed 10 px out, dragged a quarter turn
    // round the centre to twice its distance.
    touch(MotionEvent.ACTION_DOWN, 147.5f, 21.25f);
    // The corner sits at (47.5, -28.75) from the centre, about 55.5 away. The move puts it at
    // (57.5, 95), about 111 away: that is (28.75, 47.5), its quarter-turned offset, doubled. So
    // the rotation is 90 and the radius 150.
    touch(MotionEvent.ACTION_MOVE, 157.5f, 145);
    assertPosition(100, 50, 90, 150);
  }

  @Test
  public void tapsHitTheStickerAndItsMargin() throws InterruptedException {
    placeAndLoad();
    touch(MotionEvent.ACTION_UP, 100, 50);
    assertTrue(layer.doRespondOnClick(event));
    // At 45 px from the centre the tap is 7.5 past the 37.5 half width and still hits. At 50 it is
    // 12.5 past and misses.
    touch(MotionEvent.ACTION_UP, 145, 50);
    assertTrue(layer.doRespondOnClick(event));
    touch(MotionEvent.ACTION_UP, 150, 50);
    assertFalse(layer.doRespondOnClick(event));
  }

  @Test
  public void theWorkerLoadsTheStickerTextureAndReloadsOnANewSticker() throws Exception {
    placeAndLoad();
    // glTexture is private, so the test reads it by reflection.
    Field textureField = StickerGlLayer.class.getDeclaredField("glTexture");
    textureField.setAccessible(true);
    GlCanvasTexture texture = (GlCanvasTexture) textureField.get(layer);
    // The smallest cache, 128 * 128 pixels, split in the sticker's aspect 2:1.
    assertEquals(181, texture.getTextureWidth());
    assertEquals(90, texture.getTextureHeight());
    RectF rect = layer.getStickerDestinationRect(position());
    assertEquals(75, rect.width(), 0.01f);
    assertEquals(37.5f, rect.height(), 0.01f);

    // A 1:3 sticker keeps the 75 radius on its longer side, giving 25 x 75.
    settings.setStickerConfig(asset(100, 300));
    awaitWorker();
    rect = layer.getStickerDestinationRect(position());
    assertEquals(25, rect.width(), 0.01f);
    assertEquals(75, rect.height(), 0.01f);

    // Replacing the content view takes the layer out of the window. After the new 3:1 asset, the
    // rect keeps the 1:3 width of 25.
    activity.setContentView(new View(activity));
    settings.setStickerConfig(asset(300, 100));
    awaitWorker();
    assertEquals(25, layer.getStickerDestinationRect(position()).width(), 0.01f);
  }
}
