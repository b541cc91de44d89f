// Stand-in for expo-modules-core's Module: the members that the project's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.onEvent?.invoke(name, body)
  }
}
