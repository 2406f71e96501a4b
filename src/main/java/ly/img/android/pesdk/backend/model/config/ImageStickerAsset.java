/*
 * Wraps the non-null image source a sticker is drawn from, and hands back the same instance it was
 * built with.
 */
package ly.img.android.pesdk.backend.model.config;

import android.support.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class ImageStickerAsset {
  private final ImageSource stickerSource;

  public ImageStickerAsset(@NonNull ImageSource stickerSource) {
    this.stickerSource = stickerSource;
  }

  @NonNull
  public ImageSource getStickerSource() {
    return stickerSource;
  }
}
