/*
 * Runs this screen and locks or unlocks it according to licence state and pending updates.
 * onCreate sets up sign-in, asks for the battery exemption and runtime permissions, and starts
 * ServerService. onResume runs an environment check, starts an update check, registers the status
 * receiver and then applies the stored licence status. Every licence result passes through
 * applyLicenseStatus, which either puts a full-screen lock overlay over the decor view or removes
 * it and starts the service again. lockView and mandatoryUpdateView hold the two overlays; each
 * overlay is built only while its field is null. Background work runs on IO coroutines and returns
 * to the main thread before it touches any view.
 */
package `in`.fenvatia.fusionhotspot

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import app.auth.LicenseManager
import app.auth.LicenseStatus
import app.ui.ActivateClickListener
import app.ui.GoogleSignInHandler
import app.ui.RevalidateClickListener
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import `in`.fenvatia.fusionhotspot.network.MikroTikClientFactory
import `in`.fenvatia.fusionhotspot.security.SecurityGuard
import `in`.fenvatia.fusionhotspot.server.ServerService
import `in`.fenvatia.fusionhotspot.utils.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File

class MainActivity : AppCompatActivity() {
    /**
     * Checked in onActivityResult so that only the sign-in result is handled there.
     */
    private val SIGN_IN_REQUEST_CODE = 9001
    /**
     * Checked in onRequestPermissionsResult; results for any other request code go only to super.
     */
    private val PERMISSION_REQUEST_CODE = 123
    @JvmField var pendingApkFile: File? = null
    /**
     * Makes onResume start the update check at most once per activity instance. Nothing in this
     * class resets it, so after a failed download the overlay does not come back until the
     * activity is recreated.
     */
    @JvmField var updateCheckStarted = false
    /**
     * The lock overlay attached to the decor view, or null when none is showing. showLockView
     * refuses to add a second one while this is set, and the unlock paths set it to null after
     * removing the view.
     */
    private var lockView: FrameLayout? = null
    /**
     * The mandatory-update overlay. While it is non-null, back presses are swallowed and onResume
     * starts no new update check.
     */
    @JvmField var mandatoryUpdateView: FrameLayout? = null

    /**
     * Registered in onResume and unregistered in onPause, so status broadcasts only arrive while
     * the activity is in the foreground.
     */
    private val statusReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
            if (intent?.action == "in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED") {
                // A missing extra becomes "UNKNOWN", which takes the else branch below.
                val statusStr = intent.getStringExtra("status") ?: "UNKNOWN"
                // WARNING is folded into ACTIVE. Any unrecognised string maps to UNKNOWN, and
                // applyLicenseStatus unlocks on UNKNOWN just as it does on a valid status, so a
                // status of "PAUSED" removes the lock overlay.
                val status = when (statusStr) {
                    "ACTIVE" -> LicenseStatus.ACTIVE
                    "WARNING" -> LicenseStatus.ACTIVE
                    "GRACE" -> LicenseStatus.GRACE
                    "EXPIRED" -> LicenseStatus.EXPIRED
                    "TAMPERED" -> LicenseStatus.TAMPERED
                    else -> LicenseStatus.UNKNOWN
                }
                // A receiver registered without a scheduler Handler gets onReceive on the main
                // thread. The else branch of applyLicenseStatus depends on this, because it edits
                // views directly.
                applyLicenseStatus(this@MainActivity, status)
            }
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_main)
        // The sign-in client asks for the account email, which onActivityResult reads back under
        // SIGN_IN_REQUEST_CODE.
        findViewById<com.google.android.gms.common.SignInButton>(R.id.btnGoogleSignIn)?.setOnClickListener {
            startActivityForResult(GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()).signInIntent, SIGN_IN_REQUEST_CODE)
        }

        // Ask to exempt the app from battery optimization
        val powerManager = getSystemService(android.content.Context.POWER_SERVICE) as? android.os.PowerManager
        val packageName = packageName
        // This runs on every creation until the exemption is granted, so the system prompt comes
        // back each time the activity is created without it.
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                // The request action needs the package: URI to name this app. Starting it throws
                // when no activity handles the intent, and control then drops to the general
                // settings list below.
                val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            } catch (e: Exception) {
                // The fallback opens the optimization settings for all apps, where the user must
                // find this app. If that also fails, only a log entry remains.
                try {
                    val fallbackIntent = android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    startActivity(fallbackIntent)
                } catch (e2: Exception) {
                    Log.e("MainActivity", "Failed to open battery optimization settings", e2)
                }
            }
        }

        // Always start ServerService
        startServerService()

        // Request SMS, phone state and (Android 13+) notification permissions
        val permissionsToRequest = ArrayList<String>()
        // READ_PHONE_STATE is requested only when SEND_SMS is missing too. When SMS is already
        // granted, phone state is neither checked nor requested here.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(android.Manifest.permission.SEND_SMS)
            permissionsToRequest.add(android.Manifest.permission.READ_PHONE_STATE)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // All missing permissions go in one request, and its outcome arrives in
        // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        if (permissionsToRequest.isNotEmpty()) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // indexOf returns -1 when SEND_SMS was not part of this request, or when an
            // interrupted request returned both arrays empty. grantResults is indexed only when
            // the permission is present.
            val smsIdx = permissions.indexOf(android.Manifest.permission.SEND_SMS)
            if (smsIdx != -1 && grantResults[smsIdx] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.e("MainActivity", "SMS Permission denied. OTP won't work.")
            }
            
            // The service is started again whatever the user answers, even if SMS was denied. The
            // call in onCreate had already run before the answer came.
            startServerService()
        }
    }

    /**
     * Called from onCreate, after permission results and from both unlock paths. Starting a
     * service that is already running delivers a new start command to the same instance.
     * ContextCompat uses startForegroundService on API 26 and above and startService below.
     */
    private fun startServerService() {
        try {
            val intent = android.content.Intent(this, ServerService::class.java)
            androidx.core.content.ContextCompat.startForegroundService(this, intent)
            
            runOnUiThread {

            }
            Log.i("MainActivity", "ServerService started")
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to start ServerService", e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_IN_REQUEST_CODE) {
            // task.result throws when sign-in failed or was cancelled. The catch logs it and
            // leaves the sign-in button visible for another try.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.result
                // An account with no email gives an empty string, which is still passed on.
                val email = account?.email ?: ""
                // GoogleSignInHandler is constructed off the main thread, and the button below is
                // hidden at once rather than after that work finishes.
                CoroutineScope(Dispatchers.IO).launch {
                    GoogleSignInHandler(this@MainActivity, email)
                }
                findViewById<com.google.android.gms.common.SignInButton>(R.id.btnGoogleSignIn)?.visibility = android.view.View.GONE
            } catch (e: Exception) {
                Log.e("MainActivity", "Google Sign In failed", e)
            }
        }
    }

    override fun onBackPressed() {
        // While the mandatory update overlay is up, back is ignored completely.
        if (mandatoryUpdateView != null) {
            Log.w("MainActivity", "Back button ignored: Mandatory update required")
            return
        }
        // Blocks the main thread for one database read. If the read throws, the status is null and
        // back is allowed.
        val currentStatus = runBlocking {
            try {
                AppDatabase.getDatabase(this@MainActivity).settingsDao().getSettingValue("license_status")
            } catch (e: Exception) {
                null
            }
        }
        // Only the exact strings TAMPERED and EXPIRED block back navigation; a missing value,
        // PENDING or anything else lets the activity close.
        if (currentStatus != "TAMPERED" && currentStatus != "EXPIRED") {
            super.onBackPressed()
        } else {
            Log.w("MainActivity", "Back button pressed but locked due to license status: $currentStatus")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Android calls this instead of recreating the activity only for changes listed in the
        // manifest's configChanges. Nothing is rebuilt here, so the overlays and fields survive
        // the change.
        super.onConfigurationChanged(newConfig)
        Log.i("MainActivity", "Screen orientation changed smoothly (landscape/portrait). State preserved.")
    }

    override fun onPause() {
        super.onPause()
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after an onResume that returned early at the security check,
            // so that exception is ignored.
            unregisterReceiver(statusReceiver)
        } catch (ignored: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        
        // === RUN ANTI-PIRACY SECURITY CHECKS ===
        if (!SecurityGuard.INSTANCE.verifyEnvironment(this)) {
            // Push blocking alert to screen UI
            runOnUiThread {
                // showMessageDialog already posts to the main looper itself, so this wrapper only
                // adds one more hop.
                showMessageDialog(this, "SECURITY VIOLATION", "App integrity check failed: Unofficial, modified, or hooked APK environment detected.\n\nHarborline has locked Wi-Fi management for security.")
            }
            return // Skip update checks and license re-validation
        }

        // Retry a pending installation once install permission is granted
        val pendingFile = pendingApkFile
        // When a pending APK exists, the update check is skipped even if it never started. Without
        // install permission nothing happens, and the next resume tries again.
        if (pendingFile != null && pendingFile.exists()) {
            if (packageManager.canRequestPackageInstalls()) {
                UpdateManager.installApk(this, pendingFile)
            }
        } else if (!updateCheckStarted && mandatoryUpdateView == null) {
            // Only check for updates if no pending file and we haven't started checking yet
            updateCheckStarted = true
            // UpdateManager decides which callbacks fire and on which thread, so every UI change
            // below goes through runOnUiThread or a main-looper Handler.
            UpdateManager.checkForUpdate(this, object : UpdateManager.UpdateCallback {
                override fun onUpdateAvailable(version: String, url: String) {
                    runOnUiThread {
                        // This only shows the overlay; the download starts from the overlay's
                        // button.
                        showMandatoryUpdateOverlay(version, url)
                    }
                }

                override fun onProgress(percentage: Int) {
                }

                override fun onDownloadComplete(file: File, version: String, silent: Boolean) {
                    // The file is stored before prompting, so a later resume retries the install
                    // if the user leaves the prompt or the installer.
                    pendingApkFile = file
                    // The silent path calls installApk on whatever thread delivered this callback.
                    if (silent) {
                        // Silent background update: just install without prompt dialog
                        UpdateManager.installApk(this@MainActivity, file)
                    } else {
                        // Manual/Discretionary update: show user prompt dialog
                        runOnUiThread {
                            showInstallPromptDialog(file, version, false)
                        }
                    }
                }

                override fun onError(message: String) {
                    Log.e("MainActivity", "Update failed: $message")
                    // Remove mandatory blocking screen if download failed so user can proceed
                    mandatoryUpdateView?.let {
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            (window.decorView as? ViewGroup)?.removeView(it)
                            mandatoryUpdateView = null
                        }
                    }
                }

                override fun onNoUpdate(currentVersion: String) {
                    Log.i("MainActivity", "Up to date: v$currentVersion")
                }
            })
        }

        // The receiver is registered before the coroutine below reads the stored status, so a
        // broadcast sent during that read is still received.
        val filter = android.content.IntentFilter("in.fenvatia.fusionhotspot.LICENSE_STATUS_CHANGED")
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action, so the sender has to
        // be inside this app.
        androidx.core.content.ContextCompat.registerReceiver(this, statusReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED)

        // If the stored status is TAMPERED/EXPIRED, re-validate with the server
        // since the device may have been re-licensed
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(this@MainActivity)
            // A status that was never stored reads as PENDING, which maps to UNKNOWN below and
            // unlocks.
            val localStatus = db.settingsDao().getSettingValue("license_status") ?: "PENDING"

            // Only the locked states lead to a network round trip; every other status is applied
            // as stored, without contacting the backend.
            if (localStatus == "TAMPERED" || localStatus == "EXPIRED") {
                Log.i("MainActivity", "Local status is $localStatus — attempting server re-validation...")
                // Attempt background re-validation to check if device is re-licensed
                try {
                    val database = AppDatabase.getDatabase(this@MainActivity)
                    val api = MikroTikClientFactory.createApi(this@MainActivity, database)
                    // A fresh client and manager are built for each attempt. activationKey is null
                    // here, while runLicenseValidation passes through whatever key its caller
                    // supplies.
                    val licenseManager = LicenseManager(this@MainActivity, api, database)
                    val revalidated = withContext(Dispatchers.IO) {
                        licenseManager.performBackendLicenseValidation(activationKey = null, isHeartbeat = false)
                    }
                    if (revalidated) {
                        Log.i("MainActivity", "Server re-validation succeeded — license is now valid!")
                        // After a success the status is read from settings again rather than
                        // assumed, and the early return skips the stored-status mapping further
                        // down.
                        val newStatus = db.settingsDao().getSettingValue("license_status") ?: "UNKNOWN"
                        val newStatusEnum = when (newStatus) {
                            "ACTIVE" -> LicenseStatus.ACTIVE
                            "WARNING" -> LicenseStatus.ACTIVE
                            "GRACE" -> LicenseStatus.GRACE
                            else -> LicenseStatus.UNKNOWN
                        }
                        runOnUiThread { applyLicenseStatus(this@MainActivity, newStatusEnum) }
                        return@launch
                    }
                } catch (e: Exception) {
                    // If validation fails or returns false, control falls through and the old
                    // locked status is applied below, so the lock overlay stays.
                    Log.e("MainActivity", "Server re-validation failed", e)
                }
            }

            // Otherwise apply the locally stored status
            val status = when (localStatus) {
                "ACTIVE" -> LicenseStatus.ACTIVE
                "WARNING" -> LicenseStatus.ACTIVE
                "GRACE" -> LicenseStatus.GRACE
                "EXPIRED" -> LicenseStatus.EXPIRED
                "TAMPERED" -> LicenseStatus.TAMPERED
                else -> LicenseStatus.UNKNOWN
            }
            runOnUiThread { applyLicenseStatus(this@MainActivity, status) }
        }
    }

    private fun showInstallPromptDialog(file: File, version: String, isMandatory: Boolean) {
        // The dialog cannot be dismissed by back or an outside touch. The mandatory variant also
        // lacks a Cancel button, so isMandatory=true with version "2.1" shows "Mandatory Update
        // Ready" and can only be closed through Install Now.
        val builder = AlertDialog.Builder(this)
            .setTitle(if (isMandatory) "Mandatory Update Ready" else "Update Ready v$version")
            .setMessage(if (isMandatory) "A mandatory security update (v$version) has been downloaded and must be installed to proceed." else "Version $version has downloaded successfully. Would you like to install it now?")
            .setPositiveButton("Install Now") { _, _ ->
                UpdateManager.installApk(this, file)
            }
            .setCancelable(false)

        if (!isMandatory) {
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
        }

        builder.show()
    }

    private fun showMandatoryUpdateOverlay(newVersion: String, apkUrl: String) {
        // Overlays go straight onto the decor view, so they cover the whole content view without
        // being part of its layout.
        val root = window.decorView as? ViewGroup ?: return
        // A second update notice that arrives while one is showing is dropped, so the first
        // version and URL stay in use.
        if (mandatoryUpdateView != null) return

        val statusBarHeight = getStatusBarHeight()

        // Full-screen blocker overlay
        val container = FrameLayout(this).apply {
            // An ARGB colour with a high alpha, so the screen behind stays faintly visible.
            setBackgroundColor(Color.parseColor("#DF000000"))
            // Being clickable makes the overlay consume touches, so nothing underneath can be
            // tapped.
            isClickable = true
            // The high elevation draws the overlay above sibling views with lower elevation in the
            // decor view.
            elevation = 1000f
            // Top padding equal to the status bar height keeps content out from under the status
            // bar. It is 0 when that dimension cannot be found.
            setPadding(0, statusBarHeight, 0, 0)
        }

        // Centered lock layout
        val centerBlock = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            // Margins pass through dpToPx; for example, 36 dp at density 2.0 becomes 72 px on each
            // side.
            params.setMargins(dpToPx(36), dpToPx(24), dpToPx(36), dpToPx(24))
            layoutParams = params
        }

        // Update icon
        val updateIcon = ImageView(this).apply {
            setImageResource(R.drawable.ic_update)
            val iconSize = dpToPx(64)
            layoutParams = android.widget.LinearLayout.LayoutParams(iconSize, iconSize).apply {
                gravity = Gravity.CENTER
                bottomMargin = dpToPx(15)
            }
        }

        // Title
        val titleText = TextView(this).apply {
            text = "MANDATORY SYSTEM UPDATE"
            setTextColor(Color.parseColor("#2A5AE1"))
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                bottomMargin = dpToPx(12)
            }
        }

        // Description
        val descText = TextView(this).apply {
            text = "A critical security or engine update is available. High-priority configurations have been detected. The system is currently offline and must be updated to version $newVersion to restore secure communications."
            setTextColor(Color.parseColor("#9C8B77"))
            textSize = 12f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.2f)
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                bottomMargin = dpToPx(35)
            }
        }

        // Update button container
        val buttonContainer = FrameLayout(this).apply {
            val height = dpToPx(48)
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, height).apply {
                gravity = Gravity.CENTER
            }
        }

        // Transparent background, dark blue border outline as #2A5AE1
        val updateButton = TextView(this).apply {
            text = "UPDATE SOFTWARE"
            setTextColor(Color.WHITE)
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(dpToPx(24), 0, dpToPx(24), 0)

            val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(dpToPx(2), Color.parseColor("#2A5AE1"))
                // A radius far larger than half the 48 dp height gives the outline fully rounded
                // ends.
                cornerRadius = 3000f
            }
            background = bgDrawable
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            layoutParams = params
        }
        buttonContainer.addView(updateButton)

        centerBlock.apply {
            addView(updateIcon)
            addView(titleText)
            addView(descText)
            addView(buttonContainer)
        }

        container.addView(centerBlock)
        // The view is attached and recorded in the field in the same step, which keeps the
        // duplicate check above in step with what is on screen.
        root.addView(container)
        mandatoryUpdateView = container

        // Trigger background download on click
        updateButton.setOnClickListener {
            // Disabled at once so repeated taps cannot start several downloads; only onError
            // enables it again.
            updateButton.isEnabled = false
            updateButton.text = "STARTING DOWNLOAD..."

            // The download runs on an IO coroutine that is not tied to the activity's lifecycle,
            // and each button update returns to the main thread through runOnUiThread.
            CoroutineScope(Dispatchers.IO).launch {
                UpdateManager.downloadUpdateFileManually(
                    context = this@MainActivity,
                    apkUrl = apkUrl,
                    newVersion = newVersion,
                    callback = object : UpdateManager.UpdateCallback {
                        override fun onUpdateAvailable(version: String, url: String) {}
                        override fun onProgress(percentage: Int) {
                            runOnUiThread {
                                updateButton.text = "DOWNLOADING ($percentage%)..."
                            }
                        }
                        override fun onDownloadComplete(file: File, version: String, silent: Boolean) {
                            // Recorded so that each resume retries the install until it happens.
                            pendingApkFile = file
                            runOnUiThread {
                                // Remove mandatory blocking screen
                                (window.decorView as? ViewGroup)?.removeView(container)
                                mandatoryUpdateView = null
                                showInstallPromptDialog(file, version, true)
                            }
                        }
                        override fun onError(message: String) {
                            runOnUiThread {
                                // On error the overlay stays up with its button restored, so the
                                // user can retry the same URL.
                                updateButton.isEnabled = true
                                updateButton.text = "UPDATE SOFTWARE"
                                showMessageDialog(this@MainActivity, "Download Failed", message)
                            }
                        }
                        override fun onNoUpdate(currentVersion: String) {}
                    }
                )
            }
        }
    }

    /**
     * The licence lock overlay: the stored licence details, a registration code to activate with,
     * and revalidation of the stored licence. Shown once; the valid-status paths remove it.
     */
    private fun showLockView() {
        // Returns without drawing when the decor view is not a ViewGroup or a lock overlay already
        // exists. Repeated EXPIRED or TAMPERED results therefore show the dialog each time but
        // never add a second overlay.
        val root = window.decorView as? ViewGroup ?: return
        if (lockView != null) return

        val container = FrameLayout(this).apply {
            // An almost opaque dark background that hides the screen behind more fully than the
            // update overlay does.
            setBackgroundColor(Color.parseColor("#F2090D14"))
            isClickable = true
            elevation = 1000f
            setPadding(0, getStatusBarHeight(), 0, 0)
        }
        val centerBlock = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            params.setMargins(dpToPx(36), dpToPx(24), dpToPx(36), dpToPx(24))
            layoutParams = params
        }

        // Licence status, registration code and router serial as stored
        val stored = runBlocking {
            try {
                val settingsDao = AppDatabase.getDatabase(this@MainActivity).settingsDao()
                listOf("license_status", "registration_code", "mikrotik_serial").map { settingsDao.getSettingValue(it)?.takeIf { v -> v.isNotBlank() } ?: "-" }
            } catch (e: Exception) {
                listOf("-", "-", "-")
            }
        }
        // addInfoRow accepts a null typeface, which leaves the rows in the default font.
        val monoFont = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.lt_wave_mono)
        addInfoRow(this, centerBlock, monoFont, "LICENSE STATUS", stored[0], "#EF4444")
        addInfoRow(this, centerBlock, monoFont, "REGISTRATION CODE", stored[1], "#E2E8F0")
        addInfoRow(this, centerBlock, monoFont, "ROUTER SERIAL", stored[2], "#E2E8F0")

        // The typed code is given to the activate listener only; the revalidate listener does not
        // get this field.
        val etCode = android.widget.EditText(this).apply {
            hint = "Hotel Registration Code"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#64748B"))
            isSingleLine = true
        }
        // Stays hidden until a validation run writes progress or a result into it.
        val txtStatus = TextView(this).apply {
            visibility = View.GONE
            textSize = 12f
            gravity = Gravity.CENTER
        }
        // Pill buttons; a disabled one turns grey while validation runs.
        fun lockButton(label: String, color: String) = TextView(this).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                // The first state set matches disabled views and the empty set matches everything
                // else, so a disabled button is grey and an enabled one takes the given colour.
                setColor(android.content.res.ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Color.parseColor("#475569"), Color.parseColor(color))))
                cornerRadius = 3000f
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48)).apply {
                topMargin = dpToPx(12)
            }
        }
        val btnActivate = lockButton("ACTIVATE HOTEL LICENSE", "#2A5AE1")
        val btnRevalidate = lockButton("REVALIDATE LICENSE", "#0F766E")
        // Both listeners get both buttons and the status view, the same views runLicenseValidation
        // disables and updates.
        btnActivate.setOnClickListener(ActivateClickListener(etCode, txtStatus, btnActivate, btnRevalidate, this))
        btnRevalidate.setOnClickListener(RevalidateClickListener(btnActivate, btnRevalidate, txtStatus, this))

        centerBlock.apply {
            addView(etCode)
            addView(btnActivate)
            addView(btnRevalidate)
            addView(txtStatus)
        }
        container.addView(centerBlock)
        root.addView(container)
        lockView = container
    }

    /**
     * The result is truncated toward zero; for example, 15 dp at density 2.75 is 41.25 and becomes
     * 41 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the framework has no such dimension, and that yields 0
        // padding.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Posts to the main looper, so callers on any thread can use it. If the dialog cannot be
     * shown, for example because the window is already gone, the failure is logged rather than
     * thrown.
     */
    private fun showMessageDialog(context: android.content.Context, title: String, message: String) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to display dialog", e)
            }
        }
    }

    /**
     * Companion members take the activity explicitly, yet they can still reach its private members
     * such as lockView, showLockView and startServerService.
     */
    companion object {
        /**
         * Shows a lock message when the license is expired or tampered; otherwise removes
         * the lock overlay and makes sure ServerService is running.
         */
        fun applyLicenseStatus(activity: MainActivity, status: LicenseStatus) {
            // EXPIRED and TAMPERED show a dialog and the lock view. Every other
            // status removes lockView if present and makes sure the service is running.
            when (status) {
                // The dialog appears on every EXPIRED result, even when the lock overlay is
                // already up.
                LicenseStatus.EXPIRED -> {
                    // License expired: show lock message
                    activity.runOnUiThread {
                        activity.showMessageDialog(
                            activity,
                            "License Expired",
                            "This property's license subscription has expired. Wi-Fi management is disabled. Please renew to resume services."
                        )
                        activity.showLockView()
                    }
                }
                LicenseStatus.TAMPERED -> {
                    // Tampered: show lock message
                    activity.runOnUiThread {
                        activity.showMessageDialog(
                            activity,
                            "License Tampered",
                            "This device's hardware license binding requires verification with Harborline Cloud. Wi-Fi management is temporarily locked."
                        )
                        activity.showLockView()
                    }
                }
                else -> {
                    // Valid, grace or warning: unlock the UI
                    val decorView = activity.window.decorView as? ViewGroup
                    activity.lockView?.let {
                        decorView?.removeView(it)
                        activity.lockView = null
                    }
                    // Ensure service is running
                    activity.startServerService()
                }
            }
        }

        /**
         * Takes the lock overlay's buttons and status view through one validation attempt. It
         * disables both buttons and shows progress, validates on IO, and then either removes the
         * overlay after a pause or enables the buttons again for a retry.
         */
        fun runLicenseValidation(
            btnActivate: TextView,
            btnRevalidate: TextView,
            txtStatus: TextView,
            activity: MainActivity,
            key: String?
        ) {
            // Must be called on the main thread, because it edits views before any coroutine
            // starts.
            btnActivate.isEnabled = false
            btnRevalidate.isEnabled = false
            btnActivate.text = "VALIDATING WITH CLOUD..."
            txtStatus.visibility = View.VISIBLE
            txtStatus.setTextColor(Color.parseColor("#00B4FF"))
            txtStatus.text = "Connecting to Harborline Cloud & verifying hardware..."

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val db = AppDatabase.getDatabase(activity)
                    val api = MikroTikClientFactory.createApi(activity, db)
                    
                    val licenseManager = LicenseManager(activity, api, db)
                    
                    // key is passed through unchanged as activationKey; onResume makes the same
                    // call with null.
                    val isSuccess = withContext(Dispatchers.IO) {
                        licenseManager.performBackendLicenseValidation(
                            activationKey = key,
                            isHeartbeat = false
                        )
                    }
                    
                    activity.runOnUiThread {
                        // On success both buttons stay disabled, because they disappear together
                        // with the overlay.
                        if (isSuccess) {
                            btnActivate.text = "LICENSE ACTIVATED!"
                            txtStatus.setTextColor(Color.parseColor("#10B981"))
                            txtStatus.text = "License verified successfully! Active subscription confirmed."
                            // The 2000 ms delay keeps the success message readable. The overlay is
                            // looked up when the delay ends, so if another path has already
                            // removed it, nothing is removed and the service is not started from
                            // here.
                            btnActivate.postDelayed({
                                val frame = activity.lockView 
                                if (frame != null) {
                                    (activity.window.decorView as? ViewGroup)?.removeView(frame)
                                    activity.lockView = null

                                    activity.startServerService()
                                }
                            }, 2000L)
                        } else {
                            btnActivate.isEnabled = true
                            btnRevalidate.isEnabled = true
                            btnActivate.text = "RETRY ACTIVATION"
                            txtStatus.setTextColor(Color.parseColor("#EF4444"))
                            txtStatus.text = "Invalid or expired license key. Please check and try again."
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, whether from building the client or from validation, ends
                    // here with a connection message and both buttons enabled again.
                    activity.runOnUiThread {
                        btnActivate.isEnabled = true
                        btnRevalidate.isEnabled = true
                        btnActivate.text = "RETRY ACTIVATION"
                        txtStatus.setTextColor(Color.parseColor("#EF4444"))
                        txtStatus.text = "Connection failed. Make sure MikroTik is reachable or check server URL."
                    }
                }
            }
        }

        fun addInfoRow(activity: MainActivity, parent: android.widget.LinearLayout, typeface: android.graphics.Typeface?, label: String, value: String, valueColor: String) {
            val row = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // These margins are raw pixels and do not pass through dpToPx.
                    topMargin = 4; bottomMargin = 4
                }
            }
            val lbl = TextView(activity).apply {
                text = label; textSize = 10f; setTextColor(Color.parseColor("#64748B"))
                this.typeface = typeface
                // Zero width with weight 1 makes the label fill all the space left over by the
                // value, which wraps its content and aligns to the end.
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val valView = TextView(activity).apply {
                // parseColor throws on a malformed colour string; the callers here pass fixed hex
                // literals.
                text = value; textSize = 10f; setTextColor(Color.parseColor(valueColor))
                this.typeface = typeface
                gravity = Gravity.END
            }
            row.addView(lbl); row.addView(valView)
            parent.addView(row)
        }
    }
}
