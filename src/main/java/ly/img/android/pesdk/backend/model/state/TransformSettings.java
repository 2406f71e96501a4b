/*
 * Holds one horizontal flip flag, volatile so that a write on one thread is seen by reads on
 * others.
 */
package ly.img.android.pesdk.backend.model.state;

public class TransformSettings {
  private volatile boolean horizontalFlipped = false;

  public boolean isHorizontalFlipped() {
    return horizontalFlipped;
  }

  public void setHorizontalFlipped(boolean horizontalFlipped) {
    this.horizontalFlipped = horizontalFlipped;
  }
}
