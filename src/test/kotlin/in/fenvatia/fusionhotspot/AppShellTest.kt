/*
 * Drives MainActivity, BootReceiver and the Google sign-in button under Robolectric and checks
 * which service or activity each one starts, which dialog it shows and what it stores. The tests
 * share the process-wide AppDatabase, reached through the settings getter, and tearDown closes and
 * clears that instance after each test. The private fields statusReceiver and lockView are read by
 * reflection, so a licence status can be delivered straight to the activity's receiver and the
 * lock screen inspected without broadcasting. Dialog titles are read only after the main looper is
 * idled, so work queued on the main thread has run first.
 */
package `in`.fenvatia.fusionhotspot

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.ui.GoogleSignInHandler
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.data.Settings
import `in`.fenvatia.fusionhotspot.server.ServerService
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity, its lock screens and Google sign-in, and the boot start, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use looks the database up again and, after
     * tearDown has cleared it, does not hold on to a closed one.
     */
    private val settings get() = AppDatabase.getDatabase(app).settingsDao()

    @After
    fun tearDown() {
        // Clearing the field as well as closing the instance means no later lookup in this process
        // finds the closed database.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Returns null when no dialog has been shown or the latest one has no alert title view.
     */
    private fun latestDialogTitle(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
            ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    @Test
    fun bootCompletedStartsServerService() {
        // Any action other than BOOT_COMPLETED is ignored; nextStartedService also removes what it
        // returns, so the next check sees only new starts.
        BootReceiver().onReceive(app, Intent("android.intent.action.USER_PRESENT"))
        assertNull(shadowOf(app).nextStartedService)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startAsksForServiceAndTamperedStatusShowsLicenceDialogAndLocksBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity asks for ServerService as soon as it has been created, started and resumed
        // by setup.
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // This build is not release-signed: the integrity check fails on resume.
        assertEquals("SECURITY VIOLATION", latestDialogTitle())

        // The licence status broadcast as the heartbeat sends it, delivered to the activity's receiver.
        runBlocking { settings.insertSetting(Settings("license_status", "TAMPERED")) }
        val receiver = MainActivity::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(activity) as android.content.BroadcastReceiver
        // The intent carries the status as the "status" extra, as the heartbeat's broadcast would.
        receiver.onReceive(activity, Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED").putExtra("status", "TAMPERED"))
        assertEquals("License Tampered", latestDialogTitle())
        activity.onBackPressed()
        // While the status is TAMPERED, back does not close the activity.
        assertFalse(activity.isFinishing)

        // The lock screen: a registration code to activate with, and revalidation.
        val lockField = MainActivity::class.java.getDeclaredField("lockView").apply { isAccessible = true }
        val lock = lockField.get(activity) as ViewGroup
        // The lock screen is added straight to the window's decor view, above the activity's own
        // content.
        assertTrue(lock.parent === activity.window.decorView)
        // single() throws unless exactly one view in the lock carries the text, so each label
        // looked up here must be unique.
        fun withText(text: String) = ArrayList<View>().also { lock.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single() as TextView
        val activate = withText("ACTIVATE HOTEL LICENSE")
        activate.performClick()
        val status = withText("Please enter your Hotel Registration Code")
        assertEquals(View.VISIBLE, status.visibility)
        // With a code: neither the router nor the licence host can be reached here, so activation fails.
        val closed = ServerSocket(0).use { it.localPort }
        runBlocking {
            settings.insertSetting(Settings("mikrotik_gateway", "127.0.0.1:$closed"))
            settings.insertSetting(Settings("router_probe_candidates", ""))
            settings.insertSetting(Settings("license_fallback_addresses", "127.0.0.1"))
        }
        ((lock.getChildAt(0) as ViewGroup).getChildAt(3) as EditText).setText("hotel-42")
        activate.performClick()
        // The button is disabled while activation runs off the main thread.
        assertFalse(activate.isEnabled)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls for up to 30 s, idling the main looper each time so the result posted back to it
        // can re-enable the button.
        while (!activate.isEnabled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("Invalid or expired license key. Please check and try again.", status.text.toString())
        assertTrue(activate.isEnabled && withText("REVALIDATE LICENSE").isEnabled)
        // The code is stored upper-cased: "hotel-42" becomes "HOTEL-42".
        assertEquals("HOTEL-42", runBlocking { settings.getSettingValue("registration_code") })
        // A valid status removes the lock.
        receiver.onReceive(activity, Intent("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED").putExtra("status", "ACTIVE"))
        // An ACTIVE status clears the lockView field and detaches the view from the decor view.
        assertNull(lockField.get(activity))
        assertNull(lock.parent)

        // Any status but TAMPERED/EXPIRED lets back through; PENDING is what a reset stores.
        runBlocking { settings.insertSetting(Settings("license_status", "PENDING")) }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signingInStoresBackupAccountAndSchedulesBackup() {
        // The test WorkManager must be in place before the activity starts, or the sign-in result
        // would have nothing to enqueue the backup on.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<com.google.android.gms.common.SignInButton>(R.id.btnGoogleSignIn)!!
        button.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in request goes out with request code 9001, which is what the results below are
        // matched against.
        assertEquals(9001, started.requestCode)

        // A cancelled sign-in stores nothing and keeps the button.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(android.view.View.VISIBLE, button.visibility)
        val chosen = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@hotel.example")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, chosen)
        // A chosen account name hides the button.
        assertEquals(android.view.View.GONE, button.visibility)

        val deadline = System.currentTimeMillis() + 10_000
        var works: List<WorkInfo> = emptyList()
        // Polls for up to 10 s, because storing the account and enqueuing the unique work happen
        // asynchronously after the result arrives.
        while (works.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(GoogleSignInHandler.BACKUP_WORK).get()
        }
        assertEquals("owner@hotel.example", runBlocking { settings.getSettingValue("backup_google_account") })
        assertEquals(1, works.size)
        assertEquals(WorkInfo.State.ENQUEUED, works[0].state)
        // WorkManager tags each request with its worker's class name, so this tag shows which
        // worker was scheduled.
        assertTrue(works[0].tags.contains("in.fenvatia.fusionhotspot.data.backup.BackupWorker"))
    }
}
