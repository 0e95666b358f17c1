/*
 * Registers the logDie extension and, only when the project has the Android application extension,
 * registers a LogDieTransform with it.
 */
package com.bramerio.logdie

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class LogDiePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val logDieExtension = project.extensions.create("logDie", LogDieExtension::class.java)
        val androidBaseExtension = project.extensions.findByType(AppExtension::class.java)
        // The extension object itself is passed, and its fields are read inside transform(), so
        // values the build script assigns later are still seen.
        val transform: LogDieTransform = LogDieTransform(project, logDieExtension)
        if (androidBaseExtension != null) {
            println("will register transform")
            androidBaseExtension.registerTransform(transform)
        }
    }
}
