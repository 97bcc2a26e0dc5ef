/*
 * Logs a user in through the API, validates the reply and turns it into a session. That session is
 * saved through SessionManager and returned as a Result. Every outcome, including HTTP and network
 * errors, comes back as a failed Result with a user-facing message rather than a thrown exception.
 * sessionFlow exposes the manager's own session flow directly, so callers observe whatever
 * SessionManager stores or clears.
 */
package com.garvalin.attendance.data.repository

import com.garvalin.attendance.core.storage.SessionManager
import com.garvalin.attendance.data.model.LoginRequest
import com.garvalin.attendance.data.model.UserSession
import com.garvalin.attendance.data.remote.ApiService
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException
import java.io.IOException

class AuthRepository(
    private val apiService: ApiService,
    private val sessionManager: SessionManager
) {
    val sessionFlow: Flow<UserSession?> = sessionManager.sessionFlow

    suspend fun login(
        phoneOrEmail: String,
        countryCode: String,
        password: String,
        loginType: String
    ): Result<UserSession> {
        return try {
            // The country code is sent only when loginType is "phone"; any other login type sends
            // an empty code.
            val response = apiService.login(
                LoginRequest(
                    phoneOrEmail = phoneOrEmail.trim(),
                    countryCode = if (loginType == "phone") countryCode.trim() else "",
                    password = password,
                    loginType = loginType
                )
            )

            val authToken = response.token
            val user = response.userData
            // The business account sits under the user's account type, so a missing user or
            // missing account type leaves it null.
            val business = user?.accountType?.accountTypeId

            // Checks run in order and the first failure wins. For example, a message of "SUCCESS"
            // with a blank token fails on the token and never reaches the user or business checks.
            when {
                !response.message.equals("success", ignoreCase = true) -> {
                    Result.failure(Exception(response.message ?: "Login failed."))
                }

                authToken.isNullOrBlank() -> {
                    Result.failure(Exception("Login token is missing."))
                }

                user?.id.isNullOrBlank() -> {
                    Result.failure(Exception("User information is missing."))
                }

                business?.id.isNullOrBlank() -> {
                    Result.failure(Exception("Business account information is missing."))
                }

                else -> {
                    // Blank names and images fall back to other values: a blank businessName uses
                    // name, and a blank user image uses the business image. Every other absent
                    // field becomes an empty string.
                    val storedSession = UserSession(
                        token = authToken,
                        userId = user?.id.orEmpty(),
                        userName = user?.fullName.orEmpty(),
                        accountTypeId = business?.id.orEmpty(),
                        businessName = business?.businessName?.trim().orEmpty().ifBlank {
                            business?.name?.trim().orEmpty()
                        },
                        businessAddress = business?.address?.trim().orEmpty(),
                        businessPhone = business?.businessPhone?.toString()?.trim().orEmpty(),
                        businessEmail = business?.businessEmail?.trim().orEmpty(),
                        businessWebsite = business?.businessWebsite?.trim().orEmpty(),
                        businessGstNumber = business?.gstNumber?.trim().orEmpty(),
                        businessLogo = business?.image?.trim().orEmpty(),
                        profileImage = user?.image?.trim().orEmpty().ifBlank {
                            business?.image?.trim().orEmpty()
                        }
                    )

                    // The session is saved before success is returned, so a caller receiving
                    // success finds it already handed to SessionManager.
                    sessionManager.saveSession(storedSession)
                    Result.success(storedSession)
                }
            }
        } catch (error: HttpException) {
            // Only these status codes get specific text. For example, a 429 response yields "Login
            // failed. Error 429."
            val message = when (error.code()) {
                401 -> "Invalid login details or password."
                400 -> "Please check your login details."
                403 -> "Your account is not allowed to log in."
                404 -> "Login service was not found."
                500 -> "Server error. Please try again."
                else -> "Login failed. Error ${error.code()}."
            }

            Result.failure(Exception(message))
        } catch (_: IOException) {
            // IOException is caught before the general Exception, so network failures get the
            // connection message instead of their own text.
            Result.failure(Exception("Unable to connect. Check your internet connection."))
        } catch (error: Exception) {
            // Any other error keeps its own message when it has one, otherwise it uses the generic
            // text.
            Result.failure(Exception(error.message ?: "Unexpected login error."))
        }
    }

    suspend fun logout() {
        // Only the locally stored session is cleared. No server call is made, and cookies held by
        // RetrofitClient are left as they are.
        sessionManager.clearSession()
    }
}
