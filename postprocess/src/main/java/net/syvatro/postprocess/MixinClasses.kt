/*
 * A cacheable Gradle task that runs a separate JVM process over a directory of compiled classes
 * and writes the results into an output directory. Its inputs are config files, a classpath, the
 * classes directory and an optional keep flag, and each is locked on first read so the values
 * Gradle fingerprints are the ones handed to the process. The task action extracts a jar bundled
 * as a resource and launches its main class. Every input is passed as a command-line flag.
 */
package net.syvatro.postprocess

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class MixinClasses : DefaultTask() {
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configs: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val classpath: ConfigurableFileCollection

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val classesDirectory: DirectoryProperty

    @get:OutputDirectory
    abstract val destinationDirectory: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val keepMixinClasses: Property<Boolean>

    init {
        configs.finalizeValueOnRead()
        classpath.finalizeValueOnRead()
        classesDirectory.finalizeValueOnRead()
        destinationDirectory.finalizeValueOnRead()

        // Defaults to false, so "-k" is only passed when explicitly set to true.
        keepMixinClasses.convention(false).finalizeValueOnRead()
    }

    @TaskAction
    fun process() {
        // rethrowFailure surfaces a launch failure, and assertNormalExitValue fails the task on
        // any non-zero exit code.
        project.javaexec {
            val mixinInvokerName = "compile-mixin-invoker.jar"

            // Extract the bundled invoker jar into the build directory so it can be put on the classpath
            val mixinInvokerStream = this@MixinClasses.javaClass.getResourceAsStream("/$mixinInvokerName") ?: error("Missing $mixinInvokerName in the jvm-post-processing plugin Jar.")
            // Each run overwrites the jar at this fixed path.
            val mixinInvokerJar = project.layout.buildDirectory.file(mixinInvokerName).get().asFile

            mixinInvokerStream.use { Files.copy(it, mixinInvokerJar.toPath(), StandardCopyOption.REPLACE_EXISTING) }

            mainClass.set("net.syvatro.mixin.MainKt")
            // Builds the child classpath from the extracted jar plus the classpath of the JVM
            // running Gradle, split on the platform path separator.
            classpath = project.files(mixinInvokerJar, System.getProperty("java.class.path").split(File.pathSeparatorChar).map(::File))
            args("-s", classesDirectory.asFile.get().absolutePath, "-d", destinationDirectory.asFile.get().absolutePath, "-c", configs.joinToString { it.absolutePath }, "-p", this@MixinClasses.classpath.joinToString { it.absolutePath })
            if (keepMixinClasses.get()) args("-k")

            // Routes the child's stdout to this JVM's stderr.
            standardOutput = System.err
        }.rethrowFailure().assertNormalExitValue()
    }
}
