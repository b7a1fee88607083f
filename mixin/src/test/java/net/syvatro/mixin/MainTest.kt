/*
 * Runs main over the compiled test classes twice. The first run has no destination and checks the
 * message written to standard error. The second run writes to a temporary directory, whose output
 * is loaded in isolation to check the mixed result.
 */
package net.syvatro.mixin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MainTest {
    @Test
    fun `applies the mixins, copies other files and leaves the mixin package out`() {
        val classes = "target/test-classes"
        val destination = Files.createTempDirectory("mixed")
        val arguments = arrayOf("-s", classes, "-c", "$classes/fixture.mixins.json", "-p", classes)

        val errors = ByteArrayOutputStream()
        val standardError = System.err
        // Standard error is redirected so the first run's message can be compared; the finally
        // block restores it even if main throws.
        System.setErr(PrintStream(errors))
        try {
            main(arguments)
        } finally {
            System.setErr(standardError)
        }
        assertEquals("Destination directory has not been set, please pass -d", errors.toString().trim())

        main(arguments + arrayOf("-d", destination.toString()))

        // With a null parent, fixture.Target can come only from the destination and never from the
        // test classpath.
        val target = URLClassLoader(arrayOf(destination.toUri().toURL()), null).loadClass("fixture.Target")
        assertEquals("mixed", target.getMethod("name").invoke(target.getConstructor().newInstance()))
        assertTrue(destination.resolve("fixture.mixins.json").exists())
        assertFalse(destination.resolve("fixture/mixin").exists())
    }
}
