package `in`.fenvatia.fusionhotspot.data

/**
 * Settings rows are looked up by key. The success redirect URL sits in its own column on the row
 * whose key is success_redirect_url.
 */
interface SettingsDao {
    suspend fun insertSetting(settings: Settings)

    suspend fun deleteSetting(key: String)

    suspend fun getAllSettings(): List<Settings>

    suspend fun getSetting(key: String): Settings?

    suspend fun getSettingValue(key: String): String?

    suspend fun getSuccessRedirectUrl(): String?

    suspend fun updateSuccessRedirectUrl(url: String)
}
