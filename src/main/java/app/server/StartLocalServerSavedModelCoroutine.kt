package app.server

import `in`.fenvatia.fusionhotspot.data.AppDatabase

// Used by ServerService when it starts the servers.
suspend fun startLocalServerSavedModel(database: AppDatabase): String? {
    // Null when no model has been saved.
    return database.settingsDao().getSettingValue("mikrotik_model")
}
