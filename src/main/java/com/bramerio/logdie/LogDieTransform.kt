/*
 * Runs as an Android build transform over the compiled classes of the project and its subprojects.
 * Each class file from directory and jar inputs is passed through LogKillerHelper.killLog and
 * written where the TransformOutputProvider says. When enableLogDie is false, inputs are copied
 * unchanged instead. One DieLog.class from FakeLogClassGenerator is added to whichever directory
 * or jar is rewritten first, and fakeLogExist records that it was written. The flag is reset at
 * the start of every transform call, and since the transform is not incremental, each run handles
 * all inputs.
 */
package com.bramerio.logdie

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.bramerio.logdie.asm.FakeLogClassGenerator
import com.bramerio.logdie.asm.LogKillerHelper
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class LogDieTransform(
    private val project: Project,
    private val logDieExtension: LogDieExtension
) : Transform() {
    private val transformName = "LogDie"
    /**
     * Set once DieLog.class has been written, so one copy is generated per run of transform.
     */
    private var fakeLogExist = false

    override fun getName(): String {
        return transformName
    }

    /**
     * Only class-file content is requested from the pipeline.
     */
    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    /**
     * Returning false means every run receives the full set of inputs, so no per-file change
     * status has to be handled.
     */
    override fun isIncremental(): Boolean {
        return false
    }

    /**
     * Classes from this project and its subprojects are consumed; inputs of other scopes are not
     * handed to this transform.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val scope: MutableSet<QualifiedContent.Scope> = mutableSetOf()
        scope.apply {
            add(QualifiedContent.Scope.PROJECT)
            add(QualifiedContent.Scope.SUB_PROJECTS)
        }
        return scope
    }

    override fun transform(transformInvocation: TransformInvocation) {
        super.transform(transformInvocation)
        println("======enter transform==========")
        // Reset so a later run in the same build process writes DieLog again rather than relying
        // on an earlier run's output.
        fakeLogExist = false
        println("extension enableLogDie = ${logDieExtension.enableLogDie}")
        // Set before any killLog call so the setting applies to every class rewritten in this run.
        LogKillerHelper.setLogDebug(logDieExtension.logDetail)
        println("project name= ${project.name}")
        val inputs = transformInvocation.inputs
        // The !! throws if the invocation supplies no input collection.
        println("inputs size=${inputs!!.size}")
        inputs.forEach { input ->
            input.directoryInputs.forEach { directoryInput ->
                println("directoryInputs name = ${directoryInput.file.path}")
                if (!logDieExtension.enableLogDie) {
                    println("disable logdie, just copy dir")
                    justCopyDir(directoryInput, transformInvocation.outputProvider)
                    // return@forEach moves on to the next directory input; it does not leave
                    // transform.
                    return@forEach
                }
                // DieLog is written before this directory's classes are scanned, and at most once
                // per run.
                if (!fakeLogExist) {
                    generateFakeLog(directoryInput, transformInvocation.outputProvider)
                    fakeLogExist = true
                }
                //scan dir
                scanDir(directoryInput, transformInvocation.outputProvider)
            }
            input.jarInputs.forEach { jarInput ->
                println("jarInput name = ${jarInput.name}")
                if (!logDieExtension.enableLogDie) {
                    println("disable logdie, just copy jar")
                    justCopyJar(jarInput, transformInvocation.outputProvider)
                    return@forEach
                }
                //scan jar
                scanJar(jarInput, transformInvocation.outputProvider)
            }
        }
    }

    fun justCopyDir(
        directoryInput: DirectoryInput,
        outputProvider: TransformOutputProvider
    ) {
        val desDir: File? =
            outputProvider.getContentLocation(
                directoryInput.name, directoryInput.contentTypes,
                directoryInput.scopes, Format.DIRECTORY
            )
        FileUtils.copyDirectory(directoryInput.file, desDir)
    }

    fun justCopyJar(
        jarInput: JarInput,
        outputProvider: TransformOutputProvider
    ) {
        // Keying the jar's output by its full path keeps two jars with the same file name apart.
        val dest = outputProvider.getContentLocation(
            jarInput.file.path, jarInput.contentTypes,
            jarInput.scopes, Format.JAR
        )
        FileUtils.copyFile(jarInput.file, dest)
    }

    private fun scanDir(
        directoryInput: DirectoryInput,
        outputProvider: TransformOutputProvider
    ) {
        // A null extension filter with recursion on returns every file in the tree.
        val collection = FileUtils.listFiles(directoryInput.file, null, true)
        for (inputFile in collection) {
            if (!inputFile.name.endsWith(".class")) {
                continue
            }
            // Removing the input root leaves the relative path, e.g. /build/classes/com/x/A.class
            // under /build/classes gives /com/x/A.class.
            val fullFileName: String = inputFile.absolutePath
                .replace(directoryInput.file.absolutePath, "")
            val destDir = outputProvider.getContentLocation(
                directoryInput.name, directoryInput.contentTypes,
                directoryInput.scopes, Format.DIRECTORY
            )
            // File(parent, child) resolves the leading-slash relative path beneath destDir.
            val desFile = File(destDir, fullFileName)
            println("desFile = $desFile")
            // Missing package directories are created first, or the FileOutputStream below would
            // fail.
            FileUtils.forceMkdir(desFile.parentFile)

            val bytes = FileInputStream(inputFile).use { IOUtils.toByteArray(it) }
            // The rewritten bytes, not the originals, are what reach the output.
            val killed = LogKillerHelper.killLog(bytes)
            FileOutputStream(desFile).use { it.write(killed) }
        }
    }

    private fun generateFakeLog(
        directoryInput: DirectoryInput,
        outputProvider: TransformOutputProvider
    ) {
        val desDir =
            outputProvider.getContentLocation(
                directoryInput.file.path, directoryInput.contentTypes,
                directoryInput.scopes, Format.DIRECTORY
            )

        val fileName = "DieLog.class"
        val classPath = "/com/bramerio/logdie/util/"
        println("generateFakeLog desDir = $desDir")
        val basePath = desDir.path
        val resultByteArray = FakeLogClassGenerator.doGenerate()
        // The path matches the jar entry name used in scanJar, so DieLog ends up at the same class
        // name whichever way it is added.
        val logDir = File(basePath + classPath)
        val logClass = File(basePath + classPath + fileName)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        // Any leftover file is removed first, so the new bytes fully replace it.
        if (logClass.exists()) {
            logClass.delete()
        }
        logClass.createNewFile()
        logClass.writeBytes(resultByteArray)
    }

    private fun scanJar(
        jarInput: JarInput,
        outputProvider: TransformOutputProvider
    ) {
        println("jarInput scope= ${jarInput.scopes}")
        // The rewritten jar is built next to the input first and copied to its destination only
        // once complete.
        val tmpJar = File(jarInput.file.path + ".tmp")
        val jarFile = JarFile(jarInput.file)
        val enu = jarFile.entries()
        val jarOutputStream = JarOutputStream(FileOutputStream(tmpJar))
        while (enu.hasMoreElements()) {
            // This check sits inside the loop, so DieLog goes in as the first entry of a jar that
            // has at least one entry; a jar with no entries never receives it.
            if (!fakeLogExist) {
                println("generate fake log in jarfile(${jarInput.file})")
                val logDieZipEntry =
                    ZipEntry("com/bramerio/logdie/util/DieLog.class")
                jarOutputStream.putNextEntry(logDieZipEntry)
                val logClassByteArray = FakeLogClassGenerator.doGenerate()
                jarOutputStream.write(logClassByteArray)
                fakeLogExist = true
                jarOutputStream.closeEntry()
            }

            val jarEntry = enu.nextElement()
            val entryName = jarEntry.name
            if (!entryName.endsWith(".class")) {
                continue
            }
            val inputStream = jarFile.getInputStream(jarEntry)
            // A new entry with only the name is created, so timestamps and other metadata of the
            // source entry are not carried over.
            val zipEntry = ZipEntry(entryName)
            jarOutputStream.putNextEntry(zipEntry)
            val bytes = IOUtils.toByteArray(inputStream)
            val killed = LogKillerHelper.killLog(bytes)
            jarOutputStream.write(killed)
            inputStream.close()
            jarOutputStream.closeEntry()
        }
        // Closing writes the jar's central directory; copying before this would copy an incomplete
        // jar.
        jarOutputStream.close()
        jarFile.close()
        val dest = outputProvider.getContentLocation(
            jarInput.file.path,
            jarInput.contentTypes, jarInput.scopes, Format.JAR
        )
        println("jar output dest: $dest absolutePath")
        // The input jar stays as it was; the finished temp jar is what goes to dest.
        FileUtils.copyFile(tmpJar, dest)
        // The temporary jar is removed once it has been copied to the output location.
        tmpJar.delete()
    }
}
