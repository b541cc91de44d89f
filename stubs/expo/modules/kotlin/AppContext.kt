// Stand-in for expo-modules-core (the host program, which runs only inside a React Native app):
// the host's part in the fewest members, so that the project's modules run on a JVM.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.OnActivityResultPayload

/**
 * currentActivity is fixed when the context is built; in expo-modules-core it is read from the
 * React host's current activity on each access.
 */
class AppContext(var currentActivity: Activity?) {
  /** Receives every event that a module or a view sends to React: its name and its body. */
  var onEvent: ((String, Any?) -> Unit)? = null
  private val modules = mutableListOf<ModuleDefinition>()

  fun install(module: Module): ModuleDefinition {
    module.appContext = this
    return module.definition().also { modules += it }
  }

  /** Calls a module's function, or its view's with the view first, as React would. */
  fun call(module: String, function: String, vararg args: Any?): Promise {
    val definition = definition(module)
    val body = definition.functions[function] ?: definition.view!!.functions.getValue(function)
    return Promise().also { body.call(args.toList(), it) }
  }

  fun createView(module: String): View = definition(module).view!!.create(currentActivity!!, this)

  fun destroyView(module: String, view: View) = definition(module).view!!.destroy(view)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.forEach { it.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data)) }

  fun destroy() = modules.forEach { it.onDestroy?.invoke() }

  private fun definition(module: String) = modules.first { it.name == module }
}
