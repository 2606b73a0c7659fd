/*
 * Base activity that forwards new intents, lifecycle callbacks and configuration changes to every
 * handle in pluginManager.plugins. Forwarding always happens after the superclass handler has run.
 * Handles receive each event in the iteration order of that collection.
 */
package com.sydetor.app

import android.content.Intent
import android.content.res.Configuration

import app.tauri.plugin.PluginManager

abstract class TauriActivity : WryActivity() {
  /**
   * Created with the activity instance, so it exists before any lifecycle callback runs.
   */
  var pluginManager = PluginManager(this)
  private var handleBackNavigation: Boolean = false

  /**
   * Returns the private flag, which starts false and is not changed within this class.
   */
  override fun getHandleBackNavigation(): Boolean {
    return handleBackNavigation
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    for (handle in pluginManager.plugins.values) {
      handle.instance.onNewIntent(intent)
    }
  }

  override fun onResume() {
    super.onResume()
    for (handle in pluginManager.plugins.values) {
      handle.instance.onResume()
    }
  }

  override fun onPause() {
    super.onPause()
    for (handle in pluginManager.plugins.values) {
      handle.instance.onPause()
    }
  }

  override fun onStop() {
    super.onStop()
    for (handle in pluginManager.plugins.values) {
      handle.instance.onStop()
    }
  }

  override fun onRestart() {
    super.onRestart()
    for (handle in pluginManager.plugins.values) {
      handle.instance.onRestart()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    for (handle in pluginManager.plugins.values) {
      handle.instance.onDestroy()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    for (handle in pluginManager.plugins.values) {
      handle.instance.onConfigurationChanged(newConfig)
    }
  }
}
