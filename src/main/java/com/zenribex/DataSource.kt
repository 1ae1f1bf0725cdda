/*
 * Lists the selectable glucose data sources, each with a stored id, a display name and an icon.
 * The user's choice is kept by id in the guardian_datasource preferences. The companion reads and
 * writes that choice and classifies sources by whether they need credentials or the backend. It
 * also reads the backend user id and activation code from the separate guardian_backend
 * preferences, and login status is just both of those being present.
 */
package com.zenribex

import android.content.Context

enum class DataSource(val id: String, val displayName: String, val iconRes: Int) {
    NS_RELAY("ns_relay", "AI守护模式", R.drawable.ic_ns),
    SILICON("silicon", "硅基仿生", R.drawable.ic_silicon),
    OTAI("otai", "欧态", R.drawable.ic_otai),
    WEITAI("weitai", "微泰", R.drawable.ic_weitai),
    LIBRE("libre", "雅培瞬感", R.drawable.ic_libre),
    SANNOVO("sannuo", "三诺爱看", R.drawable.ic_sannuo);

    companion object {
        // 通用数据源配置 SharedPreferences
        private const val PREFS_NAME = "guardian_datasource"
        /**
         * Holds the enum id rather than the constant name, so renaming a constant keeps saved
         * choices as long as its id string is unchanged.
         */
        private const val KEY_SOURCE = "selected_source"

        // 后端统一存储 SharedPreferences
        private const val BACKEND_PREFS = "guardian_backend"
        const val KEY_USER_ID = "backend_user_id"
        const val KEY_ACTIVATION_CODE = "backend_activation_code"

        /**
         * Falls back to NS_RELAY when nothing is stored or when the stored id matches no constant,
         * for example one since removed from the enum.
         */
        fun getSelected(context: Context): DataSource {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val id = sp.getString(KEY_SOURCE, NS_RELAY.id) ?: NS_RELAY.id
            return values().find { it.id == id } ?: NS_RELAY
        }

        fun setSelected(context: Context, source: DataSource) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SOURCE, source.id).apply()
        }

        fun needsCredentials(source: DataSource): Boolean {
            return when (source) {
                OTAI, SILICON -> true
                else -> false
            }
        }

        /** 该数据源是否依赖后端 */
        fun usesBackend(source: DataSource): Boolean {
            return source == NS_RELAY
        }

        /** 数据源的短标签 */
        fun shortLabel(source: DataSource): String {
            // The when has no else branch, so adding a constant without a label here fails to
            // compile.
            return when (source) {
                NS_RELAY -> "AI"
                SILICON -> "硅基"
                OTAI -> "欧态"
                WEITAI -> "微泰"
                LIBRE -> "雅培"
                SANNOVO -> "三诺"
            }
        }

        // ===== 后端统一存储 =====

        fun getBackendUserId(context: Context): String? {
            return context.getSharedPreferences(BACKEND_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_USER_ID, null)
        }

        fun getBackendActivationCode(context: Context): String? {
            return context.getSharedPreferences(BACKEND_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ACTIVATION_CODE, null)
        }

        fun isBackendLoggedIn(context: Context): Boolean {
            // Reads the backend preferences once per key and is true only when neither value is
            // null.
            return getBackendUserId(context) != null && getBackendActivationCode(context) != null
        }
    }
}
