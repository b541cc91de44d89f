// Stand-in for expo-modules-core's queues; the stand-in host calls every function on the caller's thread.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
