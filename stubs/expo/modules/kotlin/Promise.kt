// Stand-in for expo-modules-core (Expo's module runtime): only what RingtonePickerModule calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val currentActivity: Activity?, val reactContext: Context?)

class Promise {
  var settled = false
  var value: Any? = null
  var errorCode: String? = null

  fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    errorCode = code
  }
}
