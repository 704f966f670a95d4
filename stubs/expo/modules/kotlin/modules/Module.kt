// Stand-in for expo-modules-core's module DSL: the forms RingtonePickerModule writes, and the host's side.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private val resultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  @JvmName("AsyncFunctionWithoutPromise")
  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0).takeUnless { it == Unit }) }
  }

  fun OnActivityResult(listener: (Activity, OnActivityResultPayload) -> Unit) {
    resultListeners += listener
  }

  /**
   * Runs the function at once on the calling thread and lets any exception escape from call,
   * whereas Expo runs async functions off the JavaScript thread and turns thrown exceptions into
   * rejections.
   */
  fun call(name: String, vararg args: Any?) = Promise().also { functions.getValue(name)(args.toList(), it) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    resultListeners.forEach { it(activity, OnActivityResultPayload(requestCode, resultCode, data)) }
}
