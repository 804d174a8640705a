package app.server

import `in`.fenvatia.fusionhotspot.data.AppDatabase

// Used by ServerService when it starts the servers.
suspend fun startLocalServerRegCode(database: AppDatabase): String {
    // A missing code yields an empty string, never null.
    return database.settingsDao().getSettingValue("registration_code") ?: ""
}
