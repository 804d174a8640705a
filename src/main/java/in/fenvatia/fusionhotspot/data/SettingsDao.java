package in.fenvatia.fusionhotspot.data;

import java.util.List;

import r5.k_2;

import v5.d_2;

/**
 * Settings rows are looked up by key. The success redirect URL sits in its own column on the row
 * whose key is success_redirect_url.
 */
public interface SettingsDao {
    Object insertSetting(Settings settings, d_2<? super k_2> continuation);

    Object deleteSetting(String key, d_2<? super k_2> continuation);

    Object getAllSettings(d_2<? super List<Settings>> continuation);

    Object getSetting(String key, d_2<? super Settings> continuation);

    Object getSettingValue(String key, d_2<? super String> continuation);

    Object getSuccessRedirectUrl(d_2<? super String> continuation);

    Object updateSuccessRedirectUrl(String url, d_2<? super k_2> continuation);
}
