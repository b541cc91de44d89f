/*
 * Registers PocketHostView under the name PocketHost with two events, forwards post and
 * crashForTest to the view, and calls release when a view is destroyed.
 */
package com.branolia.pocket

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PocketHostModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PocketHost")

    View(PocketHostView::class) {
      Events("onPageMessage", "onRestart")

      AsyncFunction("post") { view: PocketHostView, message: String ->
        view.post(message)
      }

      AsyncFunction("crashForTest") { view: PocketHostView ->
        view.crashForTest()
      }

      OnViewDestroys { view: PocketHostView ->
        view.release()
      }
    }
  }
}
