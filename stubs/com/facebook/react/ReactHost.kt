// Stand-in for React Native's ReactHost (the JS app's host framework; see README). No JS runs on
// the JVM: the host shows a plain root view for a component, and runs headless tasks through the
// handlers that a caller registers by task name, as JS's AppRegistry.registerHeadlessTask does.
package com.facebook.react

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.jstasks.HeadlessJsTaskConfig

open class ReactHost {
  private val headlessTasks = HashMap<String, (HeadlessJsTaskConfig) -> Unit>()

  /** The root view of the JS component [moduleName], tagged with that name. */
  fun createSurface(context: Context, moduleName: String?): View =
    FrameLayout(context).apply { tag = moduleName }

  /** What JS does: the task [taskKey] runs [task]; the task ends when [task] returns. */
  fun registerHeadlessTask(taskKey: String, task: (HeadlessJsTaskConfig) -> Unit) {
    headlessTasks[taskKey] = task
  }

  /** Runs the task of [config]; a task that JS did not register ends at once. */
  fun runHeadlessTask(config: HeadlessJsTaskConfig) {
    headlessTasks[config.taskKey]?.invoke(config)
  }
}
