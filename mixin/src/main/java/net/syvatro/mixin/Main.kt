/*
 * Applies Mixin transformations ahead of time to a directory tree of compiled classes and writes
 * the result to a destination tree with the same layout. It first reads flag-value pairs from the
 * command line into the top-level properties and stops before any work if a required option is
 * missing. It then boots Mixin, obtains the service as a GradleMixinService, switches it to the
 * DEFAULT phase and registers every config. While registering, it records each config's "package"
 * value. Finally it walks the source tree: classes under a recorded package are dropped or copied,
 * other classes are transformed, and all other files are copied unchanged.
 */
package net.syvatro.mixin

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import kotlin.io.path.createDirectories
import kotlin.io.path.extension
import kotlin.io.path.readBytes
import kotlin.io.path.relativeTo
import kotlin.io.path.writeBytes
import org.spongepowered.asm.launch.MixinBootstrap
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.Mixins
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.spongepowered.asm.service.MixinService

/**
 * Set by -s; destination paths are built from each file's path relative to this root.
 */
lateinit var sourceArgument: Path
lateinit var destinationArgument: Path
/**
 * Set by -c as a comma-separated list with whitespace trimmed, so "a.json, b.json" gives two
 * paths.
 */
lateinit var configsArgument: List<Path>
lateinit var classpathArgument: List<Path>

/**
 * Set by -k; when true, classes under a config's package are copied rather than omitted.
 */
var keepMixinsArgument = false

fun main(args: Array<String>) {
    var index = 0
    // Each option normally takes the token after it as its value, so the index advances by two per
    // pass.
    while (index < args.size) {
        val arg = args[index]

        when (arg) {
            "-s" -> sourceArgument = Paths.get(args[index + 1])

            "-c" -> configsArgument =
                args[index + 1].split(',').map(String::trim).map(Paths::get)

            "-p" -> classpathArgument =
                args[index + 1].split(',').map(String::trim).map(Paths::get)

            "-d" -> destinationArgument = Paths.get(args[index + 1])

            "-k" -> {
                // Decrementing here and then adding two moves on by one; for "-k -s src", index
                // goes 0, -1, 1 and -s is read next.
                keepMixinsArgument = true

                // -k is a flag without a value
                --index
            }

            else -> System.err.println("Unknown argument type $arg").also { return }
        }

        index += 2
    }

    when {
        // Only the first missing option is reported, and nothing is processed.
        !::sourceArgument.isInitialized ->
            System.err.println("Source directory has not been set, please pass -s")

        !::destinationArgument.isInitialized ->
            System.err.println("Destination directory has not been set, please pass -d")

        !::configsArgument.isInitialized ->
            System.err.println("Configs have not been set, please pass -c")

        !::classpathArgument.isInitialized ->
            System.err.println("Classpath has not been set, please pass -p")

        else -> {
            MixinBootstrap.init()

            // The cast throws if the active service is of any other type.
            val mixinService = MixinService.getService() as GradleMixinService

            // The phase is set before configurations are added and classes are transformed.
            mixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT)

            val packages = mutableListOf<String>()

            val mixinTransformer = mixinService.transformer

            configsArgument.forEach {
                Mixins.addConfiguration(it.toAbsolutePath().toString())

                // Scans top-level keys until "package"; a non-matching name leaves its value for
                // the next pass to skip.
                JsonReader(InputStreamReader(Files.newInputStream(it), Charsets.UTF_8)).use {
                    it.beginObject()

                    while (true) {
                        if (it.peek() == JsonToken.NAME) {
                            if (it.nextName() == "package") {
                                packages.add(it.nextString())
                                break
                            }
                        } else {
                            it.skipValue()
                        }
                    }
                }
            }

            Files.walk(sourceArgument).use {
                it.filter(Files::isRegularFile).forEach {
                    val relative = it.relativeTo(sourceArgument)
                    val target = destinationArgument.resolve(relative)

                    if(it.extension == "class") {
                        // For example, "com/example/Foo.class" becomes "com.example.Foo", passed
                        // as both the name and the transformed name.
                        val className = relative.toString().substringBeforeLast('.').replace(File.separatorChar, '.')

                        // Classes inside mixin packages are not transformed, only copied when requested
                        if (packages.any(className::startsWith)) {
                            if(keepMixinsArgument) {
                                target.parent.createDirectories()
                                Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING)
                            }
                        } else {
                            // The destination tree starts empty, so parents are created before
                            // every write.
                            target.parent.createDirectories()

                            val bytes = mixinTransformer.transformClassBytes(className, className, it.readBytes())

                            target.writeBytes(bytes)
                        }
                    } else {
                        // Resources are copied byte for byte, overwriting any file already at the
                        // target.
                        target.parent.createDirectories()
                        Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }
}
