/*
 * Compiles a small Java app at test time, packs it into a jar, captures what a block prints, and
 * lists the static calls in class bytes, so the tests can feed real class files to the transform
 * and inspect what comes out. compiledApp writes the sources map under dir/src, compiles it into
 * dir/classes and adds one non-class file beside the classes. jarOf packs that same folder into a
 * jar. printed and staticCalls are the two ways the tests read results: console text and the calls
 * inside rewritten classes.
 */
package com.bramerio.logdie

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javax.tools.ToolProvider

/**
 * Test input: an app class that logs through its own android.util.Log, compiled at test time.
 */
private val sources = mapOf(
    "android/util/Log.java" to """
        package android.util;
        public final class Log {
            public static int v(String t, String m) { return 1; }
            public static int v(String t, String m, Throwable e) { return 1; }
            public static int d(String t, String m) { return 1; }
            public static int d(String t, String m, Throwable e) { return 1; }
            public static int i(String t, String m) { return 1; }
            public static int i(String t, String m, Throwable e) { return 1; }
            public static int w(String t, String m) { return 1; }
            public static int w(String t, String m, Throwable e) { return 1; }
            public static int w(String t, Throwable e) { return 1; }
            public static int e(String t, String m) { return 1; }
            public static int e(String t, String m, Throwable e) { return 1; }
            public static boolean isLoggable(String t, int level) { return true; }
        }
    """,
    "app/Main.java" to """
        package app;
        import android.util.Log;
        public class Main {
            static int e(String a, String b) { return a.length() + b.length(); }
            public static void main(String[] args) {
                Throwable t = new Throwable();
                Log.v("T", "v"); Log.v("T", "v", t); Log.d("T", "d"); Log.d("T", "d", t);
                Log.i("T", "i"); Log.i("T", "i", t); Log.w("T", "w"); Log.w("T", "w", t);
                Log.w("T", t); Log.e("T", "e"); Log.e("T", "e", t);
                Runnable r = () -> Log.d("T", "lambda");
                r.run();
                if (Log.isLoggable("T", 3)) Log.d("T", "debug " + args.length);
                e("not", "a log");
            }
        }
    """
)

/** Compiles the app under [dir]/classes, beside a non-class file, and returns that folder. */
fun compiledApp(dir: File): File {
    // The output folder is made first; javac then writes class files under it by package path,
    // e.g. classes/app/Main.class.
    val classes = File(dir, "classes").apply { mkdirs() }
    // Each source lands at dir/src/<path>, parents created, so "app/Main.java" becomes
    // dir/src/app/Main.java; the paths become javac's file arguments.
    val files = sources.map { (path, text) ->
        File(dir, "src/$path").apply { parentFile.mkdirs(); writeText(text) }.path
    }
    // Null streams make the compiler use the process's own console; a nonzero result means a
    // compile error, and check then throws IllegalStateException.
    check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, *files.toTypedArray()) == 0)
    // Written after compiling, so the transform also meets a file that is not a class.
    File(classes, "note.txt").writeText("not a class")
    return classes
}

/** Packs every file of [classes] into [jar]. */
fun jarOf(classes: File, jar: File): File {
    // use closes the jar stream even on failure, which also writes the jar's closing directory.
    JarOutputStream(jar.outputStream()).use { out ->
        classes.walk().filter { it.isFile }.forEach {
            // Entry names use forward slashes on every OS, e.g. "app/Main.class", matching the
            // names the tests look up.
            out.putNextEntry(ZipEntry(it.relativeTo(classes).invariantSeparatorsPath))
            out.write(it.readBytes())
            out.closeEntry()
        }
    }
    return jar
}

/** What [block] prints to System.out. */
fun printed(block: () -> Unit): String {
    // Saved so the real stdout comes back whatever the block does.
    val old = System.out
    val buffer = ByteArrayOutputStream()
    // Autoflush is on, so each println reaches the buffer at once.
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        // Restored in finally, even when the block throws.
        System.setOut(old)
    }
    return buffer.toString()
}

/** Every static call in the class [bytes], lambda bodies included, as "owner.name descriptor". */
fun staticCalls(bytes: ByteArray): List<String> {
    val calls = ArrayList<String>()
    // Flags 0 make ASM read the whole class.
    ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
        // A fresh visitor for each method, so a lambda body, compiled to its own synthetic method,
        // is walked like main.
        override fun visitMethod(
            access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<String>?
        ) = object : MethodVisitor(Opcodes.ASM9) {
            override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                // Only INVOKESTATIC is kept, e.g. "android/util/Log.isLoggable
                // (Ljava/lang/String;I)Z"; repeated calls stay repeated, and the tests compare as
                // sets.
                if (opcode == Opcodes.INVOKESTATIC) calls.add("$owner.$name $descriptor")
            }
        }
    }, 0)
    return calls
}
