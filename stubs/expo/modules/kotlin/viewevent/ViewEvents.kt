// Stand-in for expo-modules-core's view events: an event is named after its property and goes to the
// AppContext's listener; React gets none from a view that is not mounted yet.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

class MapEventDispatcher : ReadOnlyProperty<ExpoView, ViewEventCallback<Map<String, Any>>> {
  override fun getValue(thisRef: ExpoView, property: KProperty<*>) =
    ViewEventCallback<Map<String, Any>> { if (thisRef.isAttachedToWindow) thisRef.appContext.onEvent?.invoke(property.name, it) }
}
