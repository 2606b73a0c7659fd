/*
 * Stand-in for the PluginManager, PluginHandle and Plugin classes of Tauri's Android library
 * (app.tauri.plugin), which no registry serves. Only the members TauriActivity uses: the manager
 * built with the activity, its plugin handles by name, and each plugin's lifecycle hooks. No
 * plugin is loaded here (the native core loads them in the real library), so the map stays empty.
 */
package app.tauri.plugin

import android.content.Intent
import android.content.res.Configuration
import androidx.activity.ComponentActivity

class PluginManager(val activity: ComponentActivity) {
    val plugins: HashMap<String, PluginHandle> = HashMap()
}

class PluginHandle(val instance: Plugin)

abstract class Plugin {
    open fun onNewIntent(intent: Intent) {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onRestart() {}
    open fun onDestroy() {}
    open fun onConfigurationChanged(newConfig: Configuration) {}
}
