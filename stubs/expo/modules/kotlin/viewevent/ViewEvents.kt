// Stand-in for expo-modules-core's view events: an event is named after its property and goes to the
// AppContext's listener; React gets none from a view that is not mounted yet.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.properties.ReadOnlyProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

@Suppress("FunctionName")
fun ExpoView.EventDispatcher() = ReadOnlyProperty<ExpoView, ViewEventCallback<Map<String, Any>>> { _, property ->
  ViewEventCallback { if (isAttachedToWindow) appContext.onEvent?.invoke(property.name, it) }
}
