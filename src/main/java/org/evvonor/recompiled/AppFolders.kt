package org.evvonor.recompiled

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * The launcher's folder structure: the default game goes in `extracted/`,
 * the default data folder is `asura_wrath_recomp/`.
 */
class AppFolders(private val context: Context) {

    /** The app's external files folder, or the internal one when there's
     * no external storage. */
    val root: File = context.getExternalFilesDir(null) ?: context.filesDir

    val config get() = File(root, "launcher.cfg")
    /** Folder of the default game. */
    val defaultGame get() = File(root, "extracted")
    /** The data folder used when data_folder isn't set. */
    val defaultFiles get() = File(root, "asura_wrath_recomp")
    /** The `.restart` marker file. */
    val restartRequest get() = File(root, ".restart")

    /** The resolved game data folder. */
    fun files(config: LauncherConfig): File =
        config["data_folder"]?.takeIf { it.isNotEmpty() }?.let(::File) ?: defaultFiles

    fun shaderCache(config: LauncherConfig) = File(files(config), "cache/mantra_shaders.mshc")

    companion object {
        const val TAG = "AsurasWrath"
        /** Languages whose translations are unpacked from the assets. */
        const val LANGUAGE_PT_BR = 9
        const val LANGUAGE_RU = 12
    }

    /** The directory of a translated language's files, or null for the
     * other languages. */
    fun translation(language: Int): File? = when (language) {
        LANGUAGE_PT_BR -> File(root, "assets/translations/pt-BR")
        LANGUAGE_RU -> File(root, "assets/translations/ru")
        else -> null
    }

    /** Create the default folders, export the environment and unpack the
     * assets. */
    fun prepare() {
        defaultGame.mkdirs()
        defaultFiles.mkdirs()
        // Goes before applyEnvFile: env.txt overrides these.
        Os.setenv("ASURA_APP_DIR", root.absolutePath, true)
        Os.setenv("XDG_DATA_HOME", root.absolutePath, true)
        Os.setenv("XDG_CACHE_HOME", context.cacheDir.absolutePath, true)
        Os.setenv("HOME", root.absolutePath, true)
        Os.setenv("ASURA_GPU_DRIVERS", GpuDrivers(context).dir.absolutePath, true)
        Os.setenv("ASURA_NATIVE_LIB_DIR", context.applicationInfo.nativeLibraryDir, true)
        applyEnvFile()
        unpackAssets()
    }

    /** Apply the KEY=VALUE lines of <root>/env.txt as environment
     * variables; blank lines and # comments are skipped. */
    private fun applyEnvFile() {
        val envFile = File(root, "env.txt")
        if (!envFile.isFile) return
        try {
            envFile.readLines().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                val eq = line.indexOf('=')
                if (eq > 0) {
                    Os.setenv(line.substring(0, eq).trim(), line.substring(eq + 1).trim(), true)
                    Log.i(TAG, "env.txt: ${line.substring(0, eq).trim()}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "reading env.txt failed", e)
        }
    }

    /** Unpack the bundled assets into <root>/assets, once per install or
     * update of the app. */
    private fun unpackAssets() {
        val marker = File(root, "assets/.installed")
        val stamp = context.packageManager.getPackageInfo(context.packageName, 0)
            .lastUpdateTime.toString()
        if (marker.isFile && marker.readText() == stamp) return
        try {
            copyAssetDir("ui", File(root, "assets/ui"))
            // Translations and buttons are replaced wholesale.
            File(root, "assets/translations").deleteRecursively()
            copyAssetDir("translations", File(root, "assets/translations"))
            File(root, "assets/buttons").deleteRecursively()
            copyAssetDir("buttons", File(root, "assets/buttons"))
            copyAssetDir("controllers", File(root, "assets/controllers"))
            marker.writeText(stamp)
        } catch (e: Exception) {
            Log.e(TAG, "unpacking the assets failed", e)
        }
    }

    /** Recursively copy an APK asset dir (assets/<path>) to a filesystem dir. */
    private fun copyAssetDir(path: String, to: File) {
        val entries = context.assets.list(path) ?: return
        if (entries.isEmpty()) { // a file
            to.parentFile?.mkdirs()
            context.assets.open(path).use { input ->
                FileOutputStream(to).use { input.copyTo(it) }
            }
        } else {
            to.mkdirs()
            for (entry in entries) {
                copyAssetDir("$path/$entry", File(to, entry))
            }
        }
    }
}
