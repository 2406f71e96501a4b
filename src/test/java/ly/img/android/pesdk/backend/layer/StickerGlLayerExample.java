/*
 * Plays one editor session: the sticker is placed and loaded, dragged by one finger, then tapped
 * on and off. Each step's scaled position or click result is printed. It then draws the layer's UI
 * into a view-sized bitmap and the export into an 800 x 400 bitmap, and saves both as PNG files
 * under target.
 */
package ly.img.android.pesdk.backend.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;

import org.junit.Test;

/**
 * Plays the editor: places, loads, drags and taps a sticker, then draws the UI and the export.
 * Run: mvn -q test -Dtest=StickerGlLayerExample
 */
public class StickerGlLayerExample extends LayerFixture {

  private String place() {
    // Reads the sticker's centre, rotation and radius in IMAGE_RECT coordinates.
    ImageStickerLayerSettings.ScaleContext position = settings.generateScaledContext(IMAGE_RECT);
    return "(" + position.getStickerX() + ", " + position.getStickerY() + ") rotation "
        + position.getStickerRotation() + " radius " + position.getStickerRadius();
  }

  /**
   * The file path is relative to the working directory. PNG is lossless, so the quality value of
   * 100 is ignored.
   */
  private static String save(Bitmap bitmap, String name) throws IOException {
    File file = new File("target", name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getAbsolutePath();
  }

  @Test
  public void run() throws Exception {
    // Edit mode makes the UI drawing include the edit frame.
    settings.setInEditMode(true);
    placeAndLoad();
    System.out.println("sticker placed at " + place());
    // Starts on the sticker's centre and moves the finger 60 right and 30 down.
    touch(MotionEvent.ACTION_DOWN, 100, 50);
    touch(MotionEvent.ACTION_MOVE, 160, 80);
    touch(MotionEvent.ACTION_UP, 160, 80);
    System.out.println("after a drag by (60, 30): " + place());
    // Event still holds the up at (160, 80), the sticker's new centre.
    System.out.println("tap on the sticker: " + layer.doRespondOnClick(event));
    touch(MotionEvent.ACTION_UP, 20, 300);
    System.out.println("tap away from it: " + layer.doRespondOnClick(event));

    // Sized from the layer view, not from the image rect.
    Bitmap ui = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
    layer.draw(new Canvas(ui));
    System.out.println("UI: " + save(ui, "example-ui.png"));
    // The export is four times the 200 x 100 image, and the region rendered is the whole of it.
    Rect full = new Rect(0, 0, 800, 400);
    Bitmap export = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
    layer.renderToCanvas(new Canvas(export), full, full, Transformation.permanent());
    System.out.println("export: " + save(export, "example-export.png"));
  }
}
