/*
 * Posts a backup's bytes as one multipart request and reports the outcome as a Boolean, so network
 * and HTTP failures inside the call return false instead of throwing. The target URL is read from
 * the settings table on every call, so a changed setting takes effect on the next upload.
 */
package `in`.fenvatia.fusionhotspot.data.backup

import android.content.Context
import android.util.Log
import `in`.fenvatia.fusionhotspot.data.AppDatabase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Uploads a backup file to Google Drive as a multipart upload (metadata part, then the bytes).
 * The upload URL comes from the setting drive_upload_url.
 */
class DriveBackupManager(private val context: Context, private val accountEmail: String) {

    /**
     * One client per manager, reused for every upload so its connection pool is shared.
     */
    private val client = OkHttpClient()

    suspend fun uploadBackup(bytes: ByteArray, fileName: String): Boolean {
        val url = AppDatabase.getDatabase(context).settingsDao().getSettingValue("drive_upload_url")
            ?: DEFAULT_UPLOAD_URL
        val metadata = JSONObject()
            .put("name", fileName)
            .put("mimeType", "application/octet-stream")
            .put("appProperties", JSONObject().put("account", accountEmail))
        val body = MultipartBody.Builder()
            .setType("multipart/related".toMediaType())
            .addPart(metadata.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addPart(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // The URL is parsed before the try, so an unparseable drive_upload_url throws
        // IllegalArgumentException to the caller rather than returning false.
        val request = Request.Builder().url(url).post(body).build()
        return try {
            // execute blocks the calling thread, and use closes the response on every path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) Log.w(TAG, "Drive upload failed: HTTP ${response.code}")
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "Drive upload failed: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "DriveBackupManager"
        const val DEFAULT_UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart"
    }
}
