/*
 * Adapts Mixin's service interfaces to a standalone run: one object serves as class provider,
 * bytecode provider and class tracker, reading classes and their bytes through a URLClassLoader
 * built lazily over the source and classpath paths. wire must be called before phaseConsumer is
 * read. The transformer is created on first use and then reused. Global properties sit in a map in
 * GradleGlobalPropertyService, and keys are compared by name.
 */
package net.syvatro.mixin

import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual
import org.spongepowered.asm.mixin.MixinEnvironment
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory
import org.spongepowered.asm.service.IClassBytecodeProvider
import org.spongepowered.asm.service.IClassProvider
import org.spongepowered.asm.service.IClassTracker
import org.spongepowered.asm.service.IGlobalPropertyService
import org.spongepowered.asm.service.IPropertyKey
import org.spongepowered.asm.service.MixinServiceAbstract
import org.spongepowered.asm.util.IConsumer
import java.io.File
import java.net.URLClassLoader

/**
 * Mixin service for an offline run: classes and resources come from the source directory,
 * then the classpath entries, then what the invoker itself runs on.
 */
class GradleMixinService : MixinServiceAbstract(), IClassProvider, IClassBytecodeProvider, IClassTracker {
    /**
     * Assigned only in wire, so reading it before wire has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var phaseConsumer: IConsumer<MixinEnvironment.Phase>

    /**
     * Built on first access from the internally registered factory; later accesses reuse the same
     * transformer.
     */
    val transformer by lazy { getInternal(IMixinTransformerFactory::class.java).createTransformer() }

    private val classLoader by lazy {
        // Each path becomes a file URL, with the source path first in the list; this class's own
        // loader is the parent, so lookups also reach what the service runs on.
        URLClassLoader((listOf(sourceArgument) + classpathArgument).map { it.toUri().toURL() }.toTypedArray(), javaClass.classLoader)
    }

    override fun wire(phase: MixinEnvironment.Phase, phaseConsumer: IConsumer<MixinEnvironment.Phase>) {
        super.wire(phase, phaseConsumer)
        this.phaseConsumer = phaseConsumer
    }

    override fun getName() = "Gradle"

    override fun isValid() = true

    override fun getClassProvider() = this

    override fun getBytecodeProvider() = this

    override fun getTransformerProvider() = null

    override fun getClassTracker() = this

    override fun getAuditTrail() = null

    override fun getPlatformAgents() = emptyList<String>()

    override fun getPrimaryContainer() = ContainerHandleVirtual(name)

    // Main hands Mixin the absolute path of each config
    override fun getResourceAsStream(name: String) =
        classLoader.getResourceAsStream(name) ?: File(name).takeIf(File::isFile)?.inputStream()

    /**
     * The URLs come back in the same order the loader was built with.
     */
    override fun getClassPath() = classLoader.urLs

    override fun findClass(name: String) = findClass(name, true)

    /**
     * Resolves through the URL loader; initialize decides whether static initializers run on
     * loading.
     */
    override fun findClass(name: String, initialize: Boolean): Class<*> = Class.forName(name, initialize, classLoader)

    override fun findAgentClass(name: String, initialize: Boolean) = findClass(name, initialize)

    override fun getClassNode(name: String) = getClassNode(name, true)

    override fun getClassNode(name: String, runTransformers: Boolean) = getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES)

    override fun getClassNode(name: String, runTransformers: Boolean, readerFlags: Int) = ClassNode().also {
        // The dotted name becomes a resource path, so fixture.Target is read from
        // fixture/Target.class; if the resource is missing, ClassNotFoundException is thrown.
        val stream = getResourceAsStream(name.replace('.', '/') + ".class") ?: throw ClassNotFoundException(name)
        // use closes the stream once all bytes are read, even if reading fails.
        ClassReader(stream.use { it.readBytes() }).accept(it, readerFlags)
    }

    override fun registerInvalidClass(className: String) {}

    /**
     * Nothing is tracked, so every class is reported as not loaded.
     */
    override fun isClassLoaded(className: String) = false

    override fun getClassRestrictions(className: String) = ""
}

/** Global properties kept in memory, as no launcher is there to hold them. */
class GradleGlobalPropertyService : IGlobalPropertyService {
    /**
     * A data class, so two keys resolved from the same name are equal and reach the same map
     * entry.
     */
    private data class Key(val name: String) : IPropertyKey

    private val properties = mutableMapOf<IPropertyKey, Any?>()

    override fun resolveKey(name: String): IPropertyKey = Key(name)

    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey) = properties[key] as T

    override fun setProperty(key: IPropertyKey, value: Any?) {
        properties[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getProperty(key: IPropertyKey, defaultValue: T) = properties[key] as T? ?: defaultValue

    /**
     * Stored values are turned into text with toString; an absent or null value gives
     * defaultValue.
     */
    override fun getPropertyString(key: IPropertyKey, defaultValue: String) = properties[key]?.toString() ?: defaultValue
}
