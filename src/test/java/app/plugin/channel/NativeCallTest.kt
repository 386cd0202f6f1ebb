/*
 * Exercises native channel calls against a started app: arguments passed or defaulted, the
 * not-implemented and error paths, and the heartbeat code before and after boosting starts.
 */
package app.plugin.channel

import base.FlutterEngine
import com.quabevex.app.vpn.TelderioVpnService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class NativeCallTest {
    private lateinit var app: AppHarness

    /**
     * Parses a string reply as JSON, so error and empty answers are read through app.call directly
     * instead.
     */
    private fun reply(method: String, args: Map<String, Any>? = null) = JSONObject(app.call(method, args) as String)

    @Before
    fun start() {
        app = AppHarness()
        // The core initializes in the background after start; until then calls answer a nonzero code.
        AppHarness.idleUntil { reply("configGet").getInt("code") == 0 }
    }

    @After
    fun close() = app.close()

    @Test
    fun argumentsReachTheCoreGivenOrDefaulted() {
        // Small whole numbers come from Dart as Int.
        assertEquals(0, reply("notifyMarkRead", mapOf("id" to 2)).getInt("code"))
        val page2 = reply("notifyList", mapOf("page" to 2, "pageSize" to 2)).getJSONObject("data").getJSONArray("list")
        // Page 2 of size 2 starts at the third notification, whose id is 3.
        assertEquals(3, page2.getJSONObject(0).getInt("id"))
        // Defaults: page 1 of 10, so all three, the second one read.
        val all = reply("notifyList").getJSONObject("data").getJSONArray("list")
        assertEquals(3, all.length())
        assertTrue(all.getJSONObject(1).getBoolean("read"))
        reply("authLogin", mapOf("email" to "a@b.co", "password" to "pw"))
        // Calculating a withdrawal echoes the requested amount back in data.
        assertEquals(5, reply("affiliateCalculateWithdraw", mapOf("amount" to 5)).getJSONObject("data").getInt("amount"))
        assertEquals(0, reply("affiliateWithdraw", mapOf("amount" to 5, "walletAddress" to "w")).getInt("code"))
    }

    @Test
    fun unknownMethodIsNotImplementedAndBadArgumentIsAnError() {
        // An unknown method gets no reply value at all.
        assertNull(app.call("noSuchMethod", null))
        val error = app.call("notifyMarkRead", mapOf("id" to "2")) as FlutterEngine.DartError
        assertEquals("error", error.code)
        // A string id fails the Number cast, and that exception message comes back under code
        // "error".
        assertTrue(error.message, error.message!!.contains("java.lang.Number"))
    }

    @Test
    fun heartbeatWithoutBoostAnswersASessionCodeTheMonitorCounts() {
        val code = reply("boostHeartbeat").getInt("code")
        // Before boostStart the heartbeat answers a code the VPN service counts as a session
        // error, and once boosting it answers 0.
        assertTrue("$code", code in TelderioVpnService.sessionErrorCodes)
        assertEquals(0, reply("boostStart").getInt("code"))
        assertEquals(0, reply("boostHeartbeat").getInt("code"))
    }
}
