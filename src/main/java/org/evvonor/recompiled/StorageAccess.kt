package org.evvonor.recompiled

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import java.io.File

/**
 * Access to the shared storage the game files live on.
 */
object StorageAccess {
    /**
     * Request code to match in the activity's permission result callback.
     */
    const val LEGACY_REQUEST = 41

    fun granted(activity: Activity): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            // Below Android 11, only the write permission is checked.
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }

    /**
     * Asks for storage access: the all-files settings page on Android 11 and
     * later, the runtime permissions before that.
     */
    fun request(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                LEGACY_REQUEST
            )
            return
        }
        val intent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${activity.packageName}")
        )
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Falls back to the general all-files access list if the per-package settings page
            // cannot be opened.
            activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        }
    }

    /**
     * The file path behind a picked tree on external storage, or null for any
     * other document provider.
     */
    fun treePath(uri: Uri): File? {
        // Only the external storage provider uses tree IDs that map to file paths.
        if (uri.authority != "com.android.externalstorage.documents") return null
        val id = DocumentsContract.getTreeDocumentId(uri) ?: return null
        // "primary:Games/X" maps to the external storage directory plus Games/X. "ABCD-1234:Games"
        // maps to /storage/ABCD-1234/Games.
        val volume = id.substringBefore(':')
        val suffix = id.substringAfter(':', "")
        val base = if (volume.equals("primary", true)) Environment.getExternalStorageDirectory()
        else File("/storage/$volume")
        // An ID without a path part, such as "primary:" or one with no colon, maps to the volume
        // root.
        return if (suffix.isEmpty()) base else File(base, suffix)
    }
}
