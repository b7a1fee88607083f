/*
 * Gradle plugin type whose apply method leaves any target unchanged.
 */
package net.syvatro.postprocess

import org.gradle.api.Plugin
import org.gradle.api.plugins.PluginAware

class JvmPostProcessingPlugin<T : PluginAware> : Plugin<T> {
    override fun apply(target: T) {
    }
}
