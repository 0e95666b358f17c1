/*
 * Tests apply the plugin to Gradle test projects and run its registered transform on the fixture
 * app, given as a class folder, a jar or both. Applying only adds a transform when
 * com.android.application is present. Disabled, the transform copies inputs byte for byte.
 * Enabled, it redirects every listed Log call to DieLog and adds DieLog, in folder and jar alike.
 * A single transform instance writes DieLog on each run and releases its file handles.
 */
package com.bramerio.logdie

import com.android.build.gradle.AppExtension
import com.sun.management.UnixOperatingSystemMXBean
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.Type
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URLClassLoader
import java.util.jar.JarFile

class LogDieTest {
    /**
     * JUnit gives each test its own folder, so compiled inputs and outputs of separate tests never
     * meet.
     */
    @TempDir
    lateinit var tmp: File

    @Test
    fun appliedByIdRegistersOneTransformOnlyOnAnAndroidApp() {
        val app = ProjectBuilder.builder().build()
        app.pluginManager.apply("com.android.application")
        val out = printed { app.pluginManager.apply("com.bramerio.logdie") }
        val logDie = app.extensions.getByType(LogDieExtension::class.java)
        // Both switches default to false before anything sets them.
        assertFalse(logDie.enableLogDie || logDie.logDetail)
        assertTrue(app.extensions.getByType(AppExtension::class.java).transforms.single() is LogDieTransform)
        // The plugin announces the registration on stdout, captured by printed.
        assertTrue(out.contains("will register transform"))

        // Without the Android plugin the extension is still added, but there is no AppExtension to
        // register a transform on.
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
        // Both switches off; one class folder and one jar go in, so one folder and one jar
        // location should come back.
        val locations = runTransform(registeredTransform(false, false), output, listOf(classes, jar))

        val dir = locations.single { it.isDirectory }
        // The expected set includes note.txt, so non-class files must pass through too.
        val expected = classes.walk().filter { it.isFile }.map { it.relativeTo(classes) }.toSet()
        assertEquals(expected, dir.walk().filter { it.isFile }.map { it.relativeTo(dir) }.toSet())
        expected.forEach { assertTrue(File(classes, it.path).readBytes().contentEquals(File(dir, it.path).readBytes())) }
        // The jar is copied whole, not repacked entry by entry.
        assertTrue(jarBytes.contentEquals(locations.single { it.isFile }.readBytes()))
    }

    @Test
    fun enabledBuildRedirectsListedCallsInClassFoldersToDieLog() {
        val classes = compiledApp(tmp)
        val output = File(tmp, "out")
        // logDetail true makes the transform print start and end banners for each visited class.
        val out = printed { runTransform(registeredTransform(true, true), output, listOf(classes)) }

        // __content__.json is the index that folderUtils.save() writes, not transform output.
        val written = output.walk().filter { it.isFile && it.name != "__content__.json" }.toList()
        // Here note.txt is absent, so the enabled folder output holds only classes, plus DieLog.
        assertEquals(listOf("DieLog.class", "Log.class", "Main.class"), written.map { it.name }.sorted())
        val calls = staticCalls(written.single { it.name == "Main.class" }.readBytes())
        // The lambda's Log.d counts too, since staticCalls walks the lambda's method.
        assertEquals(REWRITTEN_CALLS, calls.toSet())
        assertTrue(out.contains("----------start app/Main visitor-------------"))
        assertTrue(out.contains("----------end app/Main visitor-------------"))

        // Loaded and called, every DieLog method that a rewritten call names returns 0.
        val root = File(written.single { it.name == "DieLog.class" }.path.removeSuffix("$DIE_LOG.class"))
        val dieLog = URLClassLoader(arrayOf(root.toURI().toURL())).loadClass(DIE_LOG.replace('/', '.'))
        LISTED.forEach { listed ->
            val method = dieLog.methods.single { "${it.name} ${Type.getMethodDescriptor(it)}" == listed }
            // Each listed method is static and is called with every argument null; the boxed
            // result must equal 0.
            assertEquals(0, method.invoke(null, *arrayOfNulls(method.parameterCount)))
        }
    }

    @Test
    fun enabledBuildRewritesJarEntriesAndAddsDieLog() {
        val jar = jarOf(compiledApp(tmp), File(tmp, "lib.jar"))
        var locations = emptySet<File>()
        val out = printed { locations = runTransform(registeredTransform(true, false), File(tmp, "out"), listOf(jar)) }

        // logDetail false, so no banner may appear.
        assertFalse(out.contains("visitor-------------"))
        // The one output is the rewritten jar: note.txt is dropped, DieLog is added as an entry.
        JarFile(locations.single()).use { rewritten ->
            assertEquals(setOf("$DIE_LOG.class", "android/util/Log.class", "app/Main.class"),
                rewritten.entries().toList().map { it.name }.toSet())
            val main = rewritten.getInputStream(rewritten.getEntry("app/Main.class")).readBytes()
            assertEquals(REWRITTEN_CALLS, staticCalls(main).toSet())
        }
    }

    @Test
    fun everyRunOfTheRegisteredTransformWritesDieLog() {
        val classes = compiledApp(tmp)
        // One instance serves both runs, so DieLog must be written again on the second, not only
        // the first.
        val transform = registeredTransform(true, false)
        // Counts the descriptors this JVM has open; it is Unix-only through the cast.
        val openFiles = { (ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean).openFileDescriptorCount }
        listOf("debug", "release").forEach { variant ->
            val output = File(tmp, variant)
            // A baseline is taken before each run, but compared only after release, once the first
            // run's jar loading is over.
            val before = openFiles()
            runTransform(transform, output, listOf(classes))
            assertEquals(1, output.walk().count { it.name == "DieLog.class" })
            // Every class file read and written is closed again (the first run also opens the jars it loads from).
            if (variant == "release") assertEquals(before, openFiles())
        }
    }

    private companion object {
        /**
         * An internal name with slashes; loadClass needs it with dots.
         */
        const val DIE_LOG = "com/bramerio/logdie/util/DieLog"

        /** The name and descriptor pairs that LogKillerHelper.MyMethodVisitor redirects. */
        val LISTED = listOf(
            "v (Ljava/lang/String;Ljava/lang/String;)I", "v (Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I",
            "d (Ljava/lang/String;Ljava/lang/String;)I", "d (Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I",
            "i (Ljava/lang/String;Ljava/lang/String;)I", "i (Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I",
            "w (Ljava/lang/String;Ljava/lang/String;)I", "w (Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I",
            "w (Ljava/lang/String;Ljava/lang/Throwable;)I",
            "e (Ljava/lang/String;Ljava/lang/String;)I", "e (Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I"
        )

        /** Main's static calls once rewritten: the listed ones on DieLog, isLoggable and Main's own e untouched. */
        val REWRITTEN_CALLS = LISTED.map { "$DIE_LOG.$it" }.toSet() + "android/util/Log.isLoggable (Ljava/lang/String;I)Z" +
            "app/Main.e (Ljava/lang/String;Ljava/lang/String;)I"
    }
}
