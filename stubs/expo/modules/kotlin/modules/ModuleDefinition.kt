// Stand-in for expo-modules-core's definition DSL: the members that the project's modules call.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

class AsyncFunctionComponent(val call: (List<Any?>, Promise) -> Unit) {
  /**
   * The queue is ignored and the same component is returned; in expo-modules-core,
   * runOnQueue(Queues.MAIN) makes the body run on the main thread.
   */
  fun runOnQueue(queue: Queues) = this
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

open class Definition {
  val functions = mutableMapOf<String, AsyncFunctionComponent>()

  /**
   * Names are dropped; expo-modules-core records them, and a view's declared events become its
   * event props.
   */
  fun Events(vararg names: String) = Unit

  /** A function whose parameters outnumber React's arguments by one takes the promise and settles it. */
  @Suppress("UNCHECKED_CAST")
  fun AsyncFunction(name: String, body: Function<Any?>) = AsyncFunctionComponent { args, promise ->
    val arity = when (body) {
      is Function0<*> -> 0
      is Function1<*, *> -> 1
      else -> 2
    }
    val takesPromise = arity > args.size
    val all = if (takesPromise) args + promise else args
    val result = when (arity) {
      0 -> (body as () -> Any?)()
      1 -> (body as (Any?) -> Any?)(all[0])
      else -> (body as (Any?, Any?) -> Any?)(all[0], all[1])
    }
    if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
  }.also { functions[name] = it }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) : Definition() {
  var name = ""
  var view: ViewDefinition<*>? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  var onDestroy: (() -> Unit)? = null

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(type).apply(block)
  }
}

@Suppress("UNCHECKED_CAST")
class ViewDefinition<T : View>(private val type: KClass<T>) : Definition() {
  private var onViewDestroys: ((T) -> Unit)? = null

  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = body
  }

  fun create(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun destroy(view: View) = onViewDestroys?.invoke(view as T)
}
