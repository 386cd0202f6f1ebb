/*
 * Checks that URI paths resolve only inside the root registered under their first segment.
 */
package app.files

import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimplePathStrategyTest {
    @Test
    fun resolvesOnlyUnderTheTaggedRoot() {
        val root = Files.createTempDirectory("root").toFile().canonicalFile
        val strategy = SimplePathStrategy("a").apply { mRoots["apk"] = root }
        fun resolve(path: String) = strategy.getFileForUri(Uri.parse("content://a$path"))
        // The path after the tag maps onto the root directory.
        assertEquals(File(root, "u/app.apk"), resolve("/apk/u/app.apk"))
        // A dot-dot path escaping the root is refused with SecurityException, and an unknown tag
        // with IllegalArgumentException.
        assertThrows(SecurityException::class.java) { resolve("/apk/../x") }
        assertThrows(IllegalArgumentException::class.java) { resolve("/other/app.apk") }
    }
}
