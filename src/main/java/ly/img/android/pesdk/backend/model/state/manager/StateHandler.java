/*
 * Gives out the context and one shared model instance per class, made lazily through reflection.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;

public class StateHandler {
  private final Context context;
  private final HashMap<Class<?>, Object> models = new HashMap<>();

  public StateHandler(@NonNull Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** The model of that class, made with its no-argument constructor on first request. */
  @NonNull
  public synchronized <T> T getStateModel(Class<T> modelClass) {
    // Lookup and creation both run under the handler's lock, so two threads asking for a class at
    // once get the same instance.
    Object model = models.get(modelClass);
    if (model == null) {
      try {
        model = modelClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        // A class without a no-argument constructor, or whose constructor can't be reached or
        // throws, ends up here.
        throw new IllegalArgumentException(modelClass + " can't be made", e);
      }
      models.put(modelClass, model);
    }
    return modelClass.cast(model);
  }
}
