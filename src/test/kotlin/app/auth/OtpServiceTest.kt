/*
 * Tests OtpService's code life cycle, its request throttling and the phone-number helpers on a
 * Robolectric application. Numbers are given in several spellings to show that generation and
 * verification match on the same normalized ten-digit form.
 */
package app.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtpServiceTest {
    private val otp = OtpService(RuntimeEnvironment.getApplication())

    @Test
    fun verifyAllowsThreeAttemptsAndEachCodeOnce() {
        val code = otp.generateOtp("+91 98765 43210")
        assertEquals(4, code.length)
        // Picks a four-digit code that is sure to differ from the real one.
        val wrong = if (code == "1000") "1001" else "1000"
        assertFalse(otp.verifyOtp("9876543210", wrong))
        // A leading 0 on the number and spaces around the code are both tolerated.
        assertTrue(otp.verifyOtp("09876543210", " $code "))
        assertFalse("a code verifies once", otp.verifyOtp("9876543210", code))

        val next = otp.generateOtp("9876543210")
        val bad = if (next == "1000") "1001" else "1000"
        // Three wrong tries use up the allowance.
        repeat(3) { assertFalse(otp.verifyOtp("9876543210", bad)) }
        assertFalse("the fourth try is refused even when right", otp.verifyOtp("9876543210", next))
    }

    @Test
    fun cooldownOneMinuteAndFivePerHour() {
        assertNull(otp.cooldownMessage("9876543210"))
        otp.generateOtp("9876543210")
        // Right after a send, the one-minute cooldown applies and the message states the wait.
        assertTrue(otp.cooldownMessage("9876543210")!!.startsWith("Please wait 6"))

        val now = System.currentTimeMillis()
        // Five requests in the last hour (oldest first) block; one older than an hour is dropped.
        otp.requestTimes["9123456780"] = mutableListOf(now - 3_600_001, now - 600_000, now - 500_000, now - 400_000, now - 300_000)
        // requestTimes maps a number to millisecond send times; seeding it skips real sends. Four
        // entries are within the hour, and the one 3_600_001 ms old is 1 ms past it, so the count
        // is 4, under the limit of 5, and there is no message.
        assertNull(otp.cooldownMessage("9123456780"))
        // A fifth in-hour entry reaches the limit. It is 200 s old, past the one-minute cooldown,
        // so the hourly message is the one returned.
        otp.requestTimes["9123456780"]!!.add(now - 200_000)
        assertEquals("Too many OTP requests. Please try again later or contact reception.", otp.cooldownMessage("9123456780"))
    }

    @Test
    fun mobileNumbersNormalizedAndChecked() {
        assertEquals("9876543210", OtpService.PhoneNumbers.normalizeMobile("+91 (98765) 43210"))
        assertEquals("9876543210", OtpService.PhoneNumbers.normalizeMobile("919876543210"))
        assertEquals("", OtpService.PhoneNumbers.normalizeMobile("  "))
        // A +44 number passes, so validity is not limited to the +91 form.
        assertTrue(OtpService.PhoneNumbers.isValidMobile("+447911123456"))
        assertFalse(OtpService.PhoneNumbers.isValidMobile("5550100000"))
        // sendOtpSms refuses the number that isValidMobile rejects.
        assertFalse(otp.sendOtpSms("5550100000", "x"))
    }
}
