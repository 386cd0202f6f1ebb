/*
 * Drives the installApk channel call end to end. A real file becomes a view intent for the package
 * installer through a content URI, and bad arguments answer JSON error codes.
 */
package app.files

import android.content.Intent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class InstallApkTest {
    private val app = AppHarness()

    @After
    fun close() = app.close()

    @Test
    fun installApkHandsTheFileToTheInstallerThroughFileProvider() {
        val apk = File(app.activity.filesDir, "update.apk").apply { writeText("apk bytes") }
        assertEquals("{\"code\":0,\"data\":{\"launched\":true}}", app.call("installApk", mapOf("filePath" to apk.path)))
        val intent = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The flags are exactly these two, so any extra flag fails the equality.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("com.quabevex.app.fileprovider", intent.data!!.authority)
        // Reading through the content resolver proves the URI resolves back to the written file.
        assertEquals("apk bytes", app.activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())

        // Null arguments and a path that does not exist both answer code -1, each with its own
        // message.
        assertEquals("{\"code\":-1,\"message\":\"missing filePath\"}", app.call("installApk", null))
        assertEquals("{\"code\":-1,\"message\":\"file not found\"}", app.call("installApk", mapOf("filePath" to "$apk.gone")))
    }
}
