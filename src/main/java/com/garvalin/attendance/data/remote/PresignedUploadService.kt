/*
 * Sends a caller-built request body with PUT to a full signed URL supplied per call, and returns
 * only the raw response so callers check the status.
 */
package com.garvalin.attendance.data.remote

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * Uploads images directly to their pre-signed URLs.
 *
 * The service is built on a plain OkHttpClient, so this app's auth headers
 * and cookies are not attached to the upload request.
 */
interface PresignedUploadService {

    @PUT
    suspend fun uploadImage(
        @Url signedUrl: String,
        @Body body: RequestBody
    ): Response<Unit>
}
