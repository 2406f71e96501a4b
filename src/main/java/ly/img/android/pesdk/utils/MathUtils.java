package ly.img.android.pesdk.utils;

public class MathUtils {
  /** The angle in degrees, wrapped into [0, 360). */
  public static float wrapTo360(float angle) {
    // Java's % keeps the dividend's sign, hence the second pass. Example: -90 gives 270, and 450
    // gives 90.
    return (angle % 360 + 360) % 360;
  }
}
