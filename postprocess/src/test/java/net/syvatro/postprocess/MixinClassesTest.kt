/*
 * Applies the plugin to a throwaway Gradle project, copies the fixture package into build/classes
 * and registers a MixinClasses task over it. The task's actions are then run directly instead of
 * through a build. With keepMixinClasses set, the destination must hold both the transformed
 * Target and the mixin class.
 */
package net.syvatro.postprocess

import java.io.File
import java.net.URLClassLoader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.gradle.testfixtures.ProjectBuilder

class MixinClassesTest {
    @Test
    fun `the registered task applies the mixins and keeps the mixin classes`() {
        // The invoker's test fixtures: the mixin extends library.Base, which only the task's classpath holds
        val fixtures = File("../mixin/target/test-classes").absoluteFile
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("jvm-post-processing")

        val classes = project.layout.buildDirectory.dir("classes").get().asFile
        fixtures.resolve("fixture").copyRecursively(classes.resolve("fixture"))
        val destination = project.layout.buildDirectory.dir("mixed").get().asFile.apply { mkdirs() }

        val task = project.tasks.register("mixinClasses", MixinClasses::class.java) {
            configs.from(fixtures.resolve("fixture.mixins.json"))
            classpath.from(fixtures)
            classesDirectory.set(classes)
            destinationDirectory.set(destination)
            keepMixinClasses.set(true)
        }.get()
        // Each action is executed by hand, in order, on the registered task.
        task.actions.forEach { it.execute(task) }

        // The destination is listed before the fixtures, so the transformed Target shadows the
        // fixtures' own copy; the fixtures still supply library.Base. The null parent keeps the
        // test classpath out.
        val target = URLClassLoader(arrayOf(destination, fixtures).map { it.toURI().toURL() }.toTypedArray(), null).loadClass("fixture.Target")
        assertEquals("mixed", target.getMethod("name").invoke(target.getConstructor().newInstance()))
        assertTrue(destination.resolve("fixture/mixin/TargetMixin.class").exists())
    }
}
