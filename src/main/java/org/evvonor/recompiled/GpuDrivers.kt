/*
 * Keeps installed GPU drivers as subfolders of dir, and a folder counts only if its meta.json
 * parses and names a library file present beside it. list and find both go through read, so
 * folders failing that check are skipped or give null. install unpacks a zip into a staging
 * folder, checks it the same way, names a folder from the metadata and renames staging into place.
 * The REDIRECT folder is never listed, installed over or deleted.
 */
package org.evvonor.recompiled

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Custom GPU drivers kept under files/gpu_drivers, one folder each, described by a meta.json.
 */
class GpuDrivers(context: Context) {

    data class Driver(
        /** the folder name */
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val author: String,
        /** the library file inside the folder */
        val library: String,
    )

    val dir = File(context.filesDir, "gpu_drivers")
    private val resolver: ContentResolver = context.contentResolver

    /**
     * listFiles gives null when dir is missing or unreadable, which yields an empty list here.
     */
    fun list(): List<Driver> = (dir.listFiles() ?: emptyArray())
        .filter { it.isDirectory && it.name != REDIRECT }
        .mapNotNull(::read)
        .sortedBy { it.name.lowercase() }

    /**
     * A null or empty id returns null without touching the disk.
     */
    fun find(id: String?): Driver? = id?.takeIf { it.isNotEmpty() }?.let { read(File(dir, it)) }

    /** null when meta.json can't be read or the library it names is missing. */
    private fun read(folder: File): Driver? = try {
        val meta = JSONObject(File(folder, "meta.json").readText())
        val library = meta.optString("libraryName")
        if (library.isEmpty() || !File(folder, library).isFile) {
            null
        } else {
            Driver(
                id = folder.name,
                name = meta.optString("name", folder.name),
                version = meta.optString("driverVersion"),
                description = meta.optString("description"),
                author = meta.optString("author"),
                library = library,
            )
        }
    } catch (e: Exception) {
        null
    }

    /** Unpacks a driver .zip into its own folder and returns the installed driver. */
    fun install(uri: Uri): Driver {
        dir.mkdirs()
        val staging = File(dir, ".installing")
        // Clearing staging first keeps leftovers from an interrupted install out of this one.
        staging.deleteRecursively()
        staging.mkdirs()
        try {
            resolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // flattened: only the file name of each entry is kept
                        val name = entry.name.substringAfterLast('/')
                        // Because paths are flattened, a later entry with the same file name
                        // overwrites an earlier one, and dot-files are dropped.
                        if (entry.isDirectory || name.isEmpty() || name.startsWith(".")) continue
                        File(staging, name).outputStream().use { zip.copyTo(it) }
                    }
                }
            } ?: throw IllegalArgumentException("can't open the file")

            val meta = File(staging, "meta.json")
            require(meta.isFile) { "no meta.json: not a driver .zip" }
            val inner = JSONObject(meta.readText())
            val library = inner.optString("libraryName")
            require(library.isNotEmpty() && File(staging, library).isFile) {
                "the driver library ($library) isn't in the .zip"
            }

            val folder = listOf(inner.optString("name"), inner.optString("driverVersion"))
                .filter { it.isNotEmpty() }
                .joinToString("-")
            // Example: name "Turnip Mesa" and driverVersion "24.1" join to "Turnip Mesa-24.1",
            // which becomes "Turnip_Mesa-24.1"; a result equal to REDIRECT gets "_" appended.
            val safe = folder.ifEmpty { "driver" }
                .replace(Regex("[^A-Za-z0-9._-]+"), "_")
                .trim('_', '.')
                .take(60)
                .ifEmpty { "driver" }
                .let { if (it == REDIRECT) "${it}_" else it }

            val target = File(dir, safe)
            // An existing driver with the same folder name is replaced, since the rename needs the
            // target gone.
            target.deleteRecursively()
            if (!staging.renameTo(target)) throw IllegalStateException("can't move it into place")
            return read(target) ?: throw IllegalStateException("unreadable after install")
        } finally {
            // After a successful rename staging no longer exists, so this only cleans up failed
            // installs.
            staging.deleteRecursively()
        }
    }

    /** Removes the driver's folder. */
    fun delete(id: String) {
        // An empty id would resolve to dir itself and wipe every driver.
        if (id.isNotEmpty() && id != REDIRECT) File(dir, id).deleteRecursively()
    }

    companion object {
        const val REDIRECT = "file_redirect"

        /** Only devices whose primary ABI is arm64 can load these drivers. */
        val supported: Boolean get() = Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
    }
}
