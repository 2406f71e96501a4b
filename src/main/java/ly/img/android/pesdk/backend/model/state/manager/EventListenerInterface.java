/*
 * Receives state change events of type E.
 */
package ly.img.android.pesdk.backend.model.state.manager;

public interface EventListenerInterface<E> {
  void onStateChangeEvent(E event);
}
