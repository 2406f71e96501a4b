/*
 * The four corners of a rect, listed clockwise from the top left.
 */
package ly.img.android.pesdk.backend.model.constant;

public enum RectEdge {
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_RIGHT,
  BOTTOM_LEFT;

  public static final RectEdge[] EDGES = values();
}
