/*
 * Keeps the signed-in user's session in a preferences DataStore under fixed string keys, and reads
 * it back as flows. saveSession writes every field in one edit. sessionFlow rebuilds a UserSession
 * from whatever is stored, and tokenFlow exposes only the token. The update methods each rewrite a
 * subset of keys. clearSession wipes the store, after which both flows emit null until saveSession
 * runs again.
 *
 * Adds a private Context extension holding one preferences DataStore named user_session, reachable
 * only from code in this file.
 */
package com.garvalin.attendance.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garvalin.attendance.AppSessionState
import com.garvalin.attendance.data.model.UserSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_session")

class SessionManager(private val context: Context) {

    /**
     * The strings passed to stringPreferencesKey are the names stored on disk, so renaming one
     * leaves the value saved under the old name unread.
     */
    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("user_id")
        val USER_NAME = stringPreferencesKey("user_name")
        val PROFILE_IMAGE = stringPreferencesKey("profile_image")
        val ACCOUNT_TYPE_ID = stringPreferencesKey("account_type_id")
        val BUSINESS_NAME = stringPreferencesKey("business_name")
        val BUSINESS_ADDRESS = stringPreferencesKey("business_address")
        val BUSINESS_PHONE = stringPreferencesKey("business_phone")
        val BUSINESS_EMAIL = stringPreferencesKey("business_email")
        val BUSINESS_WEBSITE = stringPreferencesKey("business_website")
        val BUSINESS_GST_NUMBER = stringPreferencesKey("business_gst_number")
        val BUSINESS_LOGO = stringPreferencesKey("business_logo")
    }

    /**
     * Emits again on every edit to the store, even one that leaves the token unchanged, such as
     * updateProfileImage.
     */
    val tokenFlow: Flow<String?> = context.sessionDataStore.data.map { preferences ->
        preferences[Keys.TOKEN]
    }

    // Emits null unless token, user id and account type are all stored.
    val sessionFlow: Flow<UserSession?> = context.sessionDataStore.data.map { preferences ->
        val token = preferences[Keys.TOKEN]
        val userId = preferences[Keys.USER_ID]
        val userName = preferences[Keys.USER_NAME]
        val accountTypeId = preferences[Keys.ACCOUNT_TYPE_ID]
        val businessName = preferences[Keys.BUSINESS_NAME]
        val businessAddress = preferences[Keys.BUSINESS_ADDRESS]
        val businessPhone = preferences[Keys.BUSINESS_PHONE]
        val businessEmail = preferences[Keys.BUSINESS_EMAIL]
        val businessWebsite = preferences[Keys.BUSINESS_WEBSITE]
        val businessGstNumber = preferences[Keys.BUSINESS_GST_NUMBER]
        val businessLogo = preferences[Keys.BUSINESS_LOGO]
        val profileImage = preferences[Keys.PROFILE_IMAGE]

        // A stored blank counts as absent, because saveSession writes values as given. For
        // example, a token of "" makes this emit null. Missing optional fields become "" through
        // orEmpty instead.
        if (token.isNullOrBlank() || userId.isNullOrBlank() || accountTypeId.isNullOrBlank()) {
            null
        } else {
            UserSession(
                token = token,
                userId = userId,
                userName = userName.orEmpty(),
                accountTypeId = accountTypeId,
                businessName = businessName.orEmpty(),
                businessAddress = businessAddress.orEmpty(),
                businessPhone = businessPhone.orEmpty(),
                businessEmail = businessEmail.orEmpty(),
                businessWebsite = businessWebsite.orEmpty(),
                businessGstNumber = businessGstNumber.orEmpty(),
                businessLogo = businessLogo.orEmpty(),
                profileImage = profileImage.orEmpty()
            )
        }
    }

    // The stored session as the state MainActivity switches screens on.
    val appSessionStateFlow: Flow<AppSessionState> = sessionFlow.map { session ->
        session?.let { AppSessionState.LoggedIn(it) } ?: AppSessionState.LoggedOut
    }

    /**
     * Takes one snapshot of the current token rather than collecting. It suspends until the store
     * has loaded and returns null when no token is stored.
     */
    suspend fun getAccessToken(): String? = tokenFlow.first()

    suspend fun saveSession(
        session: UserSession
    ) {
        // All keys are written inside one edit, so a collector of sessionFlow sees either the old
        // session or the new one, never a mix.
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.TOKEN] = session.token
            preferences[Keys.USER_ID] = session.userId
            preferences[Keys.USER_NAME] = session.userName
            preferences[Keys.PROFILE_IMAGE] = session.profileImage
            preferences[Keys.ACCOUNT_TYPE_ID] = session.accountTypeId
            preferences[Keys.BUSINESS_NAME] = session.businessName
            preferences[Keys.BUSINESS_ADDRESS] = session.businessAddress
            preferences[Keys.BUSINESS_PHONE] = session.businessPhone
            preferences[Keys.BUSINESS_EMAIL] = session.businessEmail
            preferences[Keys.BUSINESS_WEBSITE] = session.businessWebsite
            preferences[Keys.BUSINESS_GST_NUMBER] = session.businessGstNumber
            preferences[Keys.BUSINESS_LOGO] = session.businessLogo
        }
    }

    suspend fun updateAccessToken(newAccessToken: String) {
        // A blank token is ignored and the stored token stays in place. Storing it would make
        // sessionFlow emit null.
        if (newAccessToken.isBlank()) {
            return
        }

        context.sessionDataStore.edit { preferences ->
            preferences[Keys.TOKEN] = newAccessToken
        }
    }

    suspend fun updateProfileImage(profileImage: String) {
        context.sessionDataStore.edit { preferences ->
            preferences[Keys.PROFILE_IMAGE] = profileImage.trim()
        }
    }

    suspend fun updateBusinessDetails(
        businessName: String? = null,
        businessAddress: String? = null,
        businessPhone: String? = null,
        businessEmail: String? = null,
        businessWebsite: String? = null,
        businessGstNumber: String? = null,
        businessLogo: String? = null
    ) {
        // A null argument leaves its key untouched, while an empty string overwrites it with "".
        // For example, updateBusinessDetails(businessPhone = " 123 ") changes only the phone, to
        // "123".
        context.sessionDataStore.edit { preferences ->
            businessName?.let { preferences[Keys.BUSINESS_NAME] = it.trim() }
            businessAddress?.let { preferences[Keys.BUSINESS_ADDRESS] = it.trim() }
            businessPhone?.let { preferences[Keys.BUSINESS_PHONE] = it.trim() }
            businessEmail?.let { preferences[Keys.BUSINESS_EMAIL] = it.trim() }
            businessWebsite?.let { preferences[Keys.BUSINESS_WEBSITE] = it.trim() }
            businessGstNumber?.let { preferences[Keys.BUSINESS_GST_NUMBER] = it.trim() }
            businessLogo?.let { preferences[Keys.BUSINESS_LOGO] = it.trim() }
        }
    }

    suspend fun clearSession() {
        // Removes every key in this store, not only those in Keys, so tokenFlow and sessionFlow
        // both emit null afterwards.
        context.sessionDataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
