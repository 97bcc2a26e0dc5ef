/*
 * Saves a receipt bitmap as a PNG into the device gallery through MediaStore, or writes it under
 * cacheDir/receipts/ and offers it to other apps through the FileProvider and the share sheet.
 * Each action shows a short toast with its outcome and returns whether it worked.
 */
package com.garvalin.attendance.core.receipt

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object PaymentReceiptActions {

    private const val FILE_PROVIDER_AUTHORITY = "com.garvalin.attendance.fileprovider"
    private const val RECEIPTS_FOLDER = "Receipts"

    /**
     * From API 29 the image goes through MediaStore into Pictures/Receipts without any permission.
     * Below that it is written to the public Pictures/Receipts folder, which needs the storage
     * permission, and then handed to the media scanner.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        val saved = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$RECEIPTS_FOLDER")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Unable to create the gallery entry.")
                val written = resolver.openOutputStream(uri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                } ?: false
                if (!written) {
                    resolver.delete(uri, null, null)
                    throw IllegalStateException("Unable to write the receipt.")
                }
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } else {
                @Suppress("DEPRECATION")
                val folder = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    RECEIPTS_FOLDER
                ).apply { mkdirs() }
                val file = File(folder, fileName)
                FileOutputStream(file).use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
            }
            true
        } catch (e: Exception) {
            false
        }
        Toast.makeText(
            context,
            if (saved) "Receipt saved to gallery" else "Unable to save receipt",
            Toast.LENGTH_SHORT
        ).show()
        return saved
    }

    /**
     * The file is written to cacheDir/receipts/, the folder the FileProvider's paths file exposes,
     * and a read grant for its content URI goes with the share intent.
     */
    fun share(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        return try {
            val folder = File(context.cacheDir, "receipts").apply { mkdirs() }
            val file = File(folder, fileName)
            FileOutputStream(file).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                clipData = ClipData.newRawUri(fileName, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(sendIntent, "Share receipt").apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            Toast.makeText(context, "Unable to share receipt", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
