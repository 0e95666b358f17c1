package com.bramerio.logdie

import com.android.build.gradle.AppExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class LogDieTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun appliedByIdRegistersOneTransformOnlyOnAnAndroidApp() {
        val app = ProjectBuilder.builder().build()
        app.pluginManager.apply("com.android.application")
        val out = printed { app.pluginManager.apply("com.bramerio.logdie") }
        val logDie = app.extensions.getByType(LogDieExtension::class.java)
        assertFalse(logDie.enableLogDie || logDie.logDetail)
        assertTrue(app.extensions.getByType(AppExtension::class.java).transforms.single() is LogDieTransform)
        assertTrue(out.contains("will register transform"))

        val plain = ProjectBuilder.builder().build()
        plain.pluginManager.apply("com.bramerio.logdie")
        assertNotNull(plain.extensions.findByType(LogDieExtension::class.java))
        assertNull(plain.extensions.findByType(AppExtension::class.java))
    }

    @Test
    fun disabledBuildCopiesEveryInputUnchanged() {
        val classes = compiledApp(tmp)
        val jar = jarOf(classes, File(tmp, "lib.jar"))
        val jarBytes = jar.readBytes()
        val output = File(tmp, "out")
        val locations = runTransform(registeredTransform(false, false), output, listOf(classes, jar))

        val dir = locations.single { it.isDirectory }
        val expected = classes.walk().filter { it.isFile }.map { it.relativeTo(classes) }.toSet()
        assertEquals(expected, dir.walk().filter { it.isFile }.map { it.relativeTo(dir) }.toSet())
        expected.forEach { assertTrue(File(classes, it.path).readBytes().contentEquals(File(dir, it.path).readBytes())) }
        assertTrue(jarBytes.contentEquals(locations.single { it.isFile }.readBytes()))
    }
}
