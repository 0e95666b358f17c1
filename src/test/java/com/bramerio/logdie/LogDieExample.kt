package com.bramerio.logdie

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.logging.LoggingManager
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.workers.WorkerExecutor
import java.io.File
import kotlin.system.exitProcess

/**
 * Example start. A full Android build needs the Android SDK and a Gradle distribution, so this
 * does only AGP's part of running a transform: it applies com.android.application and then
 * com.bramerio.logdie to a Gradle project, takes the transform that the plugin registered, and
 * runs it as AGP's transform task would on the class folders and jars named on the command line.
 *
 * Arguments: output folder, enableLogDie, logDetail, then one or more class folders or .jar files.
 */
fun main(args: Array<String>) {
    val run = runCatching {
        val transform = registeredTransform(args[1].toBoolean(), args[2].toBoolean())
        runTransform(transform, File(args[0]), args.drop(3).map { File(it) })
            .forEach { println("output: $it") }
    }
    run.exceptionOrNull()?.printStackTrace()
    // Gradle's own service threads would keep the process alive.
    exitProcess(if (run.isSuccess) 0 else 1)
}

lateinit var exampleProject: Project

/**
 * The LogDieTransform that the plugin, applied by id after com.android.application, registered.
 */
fun registeredTransform(enableLogDie: Boolean, logDetail: Boolean): Transform {
    exampleProject = ProjectBuilder.builder().build()
    exampleProject.pluginManager.apply("com.android.application")
    exampleProject.pluginManager.apply("com.bramerio.logdie")
    val logDie = exampleProject.extensions.getByType(LogDieExtension::class.java)
    logDie.enableLogDie = enableLogDie
    logDie.logDetail = logDetail
    return exampleProject.extensions.getByType(AppExtension::class.java).transforms.single()
}

/**
 * Runs [transform] once on [inputs] with AGP's invocation, writing under [output]. Returns the
 * output locations that the transform asked for.
 */
fun runTransform(transform: Transform, output: File, inputs: List<File>): Set<File> {
    val folderUtils = IntermediateFolderUtils(output, transform.inputTypes, transform.scopes, false)
    val locations = LinkedHashSet<File>()
    val outputProvider = object : TransformOutputProvider {
        override fun deleteAll() = FileUtils.deleteDirectory(output)

        override fun getContentLocation(
            name: String, types: MutableSet<QualifiedContent.ContentType>,
            scopes: MutableSet<in QualifiedContent.Scope>, format: Format
        ): File = folderUtils.getContentLocation(name, types, scopes, format).also { locations.add(it) }
    }
    val contents = inputs.map { ExampleInput(it, transform) }
    val transformInput = object : TransformInput {
        override fun getJarInputs(): Collection<JarInput> = contents.filter { it.file.isFile }

        override fun getDirectoryInputs(): Collection<DirectoryInput> = contents.filter { it.file.isDirectory }
    }
    // AGP's transform task hands the transform a Context that answers from the task itself.
    val task = exampleProject.tasks.create("transformClassesWithLogDie${exampleProject.tasks.size}")
    val context = object : Context {
        override fun getLogging(): LoggingManager = task.logging
        override fun getTemporaryDir(): File = task.temporaryDir
        override fun getPath(): String = task.path
        override fun getProjectName(): String = exampleProject.name
        override fun getVariantName(): String = "example"
        override fun getWorkerExecutor(): WorkerExecutor =
            (exampleProject as ProjectInternal).services.get(WorkerExecutor::class.java)
    }
    transform.transform(
        TransformInvocationBuilder(context).addInputs(listOf(transformInput))
            .addOutputProvider(outputProvider).setIncrementalMode(false).build()
    )
    folderUtils.save()
    return locations
}

/**
 * A class folder or jar handed to the transform, typed and scoped as the transform asks.
 */
class ExampleInput(private val input: File, private val transform: Transform) : DirectoryInput, JarInput {
    override fun getName(): String = input.name
    override fun getFile(): File = input
    override fun getContentTypes(): MutableSet<QualifiedContent.ContentType> = transform.inputTypes
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = transform.scopes
    override fun getChangedFiles(): MutableMap<File, Status> = mutableMapOf()
    override fun getStatus(): Status = Status.NOTCHANGED
}
