// Stand-in for expo-modules-core's Promise: keeps how the module settled it, for the host to read.
package expo.modules.kotlin

class Promise {
  var outcome: String? = null
    private set

  fun resolve(value: Any?) {
    outcome = "resolved $value"
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    outcome = "rejected $code: $message"
  }
}
