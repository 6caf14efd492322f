package com.example.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the picked image into app-private storage under a fixed name, so each call overwrites the
 * previous avatar.
 */
internal fun AppDataRepository.updateAvatarFile(context: Context, sourceUri: Uri) {
    try {
        val destFile = File(context.filesDir, "user_profile_avatar.jpg")
        context.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
            FileOutputStream(destFile).use { outputStream ->
                val buffer = ByteArray(8 * 1024)
                var bytesRead: Int
                // read returns -1 at end of stream. Only bytesRead bytes are written, so the last
                // partial buffer is not padded.
                while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
        }
        // If it's successful, set the avatar to the locally copied path in internal storage
        val newPath = destFile.absolutePath
        // The in-memory value changes before the preference write. apply() then persists the path
        // asynchronously.
        _userAvatarUri.value = newPath
        context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("user_avatar_uri", newPath)
            .apply()
    } catch (e: Exception) {
        // Fallback to the raw uri if copy fails
        val uriString = sourceUri.toString()
        _userAvatarUri.value = uriString
        // A failure while saving the fallback is swallowed, so the in-memory raw uri still stands.
        try {
            context.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("user_avatar_uri", uriString)
                .apply()
        } catch (ignored: Exception) {}
    }
}
