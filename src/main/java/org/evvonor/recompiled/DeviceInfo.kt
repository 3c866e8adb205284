/*
 * Collects device facts (model, Android release, processor, memory, GPU with Vulkan level, and
 * screen) into labelled rows for display, and turns the same rows plus build details into a
 * plain-text report for copying. rows queries system services again on every call, and copyText
 * calls rows after writing its version lines. The GPU renderer name is read once through a
 * temporary 1×1 pbuffer EGL context and kept in a field, so later calls skip the EGL work. A
 * failed or empty read leaves that field null, so the next call tries again.
 */
package org.evvonor.recompiled

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

// A row holds a label and an English tag next to the value, so copying the text lands in
// English whatever the language was at the time.
object DeviceInfo {
    data class Row(val label: Int, val english: String, val value: String)

    fun rows(context: Context): List<Row> = buildList {
        add(Row(R.string.info_device, "Device",
            "${Build.MANUFACTURER} ${Build.MODEL}".trim()))
        add(Row(R.string.info_android, "Android",
            "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
        /**
         * SOC_MODEL exists only from API 31; below that, or when it reads "unknown", the hardware
         * name is used instead.
         */
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != "unknown")
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE
        add(Row(R.string.info_processor, "Processor",
            "$soc, ${Runtime.getRuntime().availableProcessors()} cores, ${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}"))
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        add(Row(R.string.info_memory, "Memory",
            String.format(Locale.ROOT, "%.1f GB", memInfo.totalMem / 1e9)))
        /**
         * Missing parts are dropped, so the value may be just the renderer, just the Vulkan level,
         * or empty.
         */
        add(Row(R.string.info_gpu, "GPU", listOfNotNull(gpu(), vulkan(context)).joinToString(", ")))

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width: Int; val height: Int; val refresh: Float
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            width = bounds.width(); height = bounds.height()
            // Falls back to 0 Hz when the context has no display.
            @Suppress("DEPRECATION") refresh = context.display?.refreshRate ?: 0f
        } else {
            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION") display.getRealMetrics(metrics)
            width = metrics.widthPixels; height = metrics.heightPixels
            @Suppress("DEPRECATION") refresh = display.refreshRate
        }
        /**
         * Larger side first, so a 1080×2400 portrait screen still reads "2400 × 1080".
         */
        add(Row(R.string.info_screen, "Screen",
            String.format(Locale.ROOT, "%d × %d, %.0f Hz",
                max(width, height), min(width, height), refresh)))
    }

    fun copyText(context: Context): String = buildString {
        appendLine("Asura's Wrath Recompiled ${BuildConfig.GIT_VERSION.ifEmpty { BuildConfig.VERSION_NAME }} (Android)")
        if (BuildConfig.GIT_COMMIT.isNotEmpty())
            appendLine("Commit: ${BuildConfig.GIT_COMMIT} (${BuildConfig.GIT_BRANCH}, ${BuildConfig.GIT_DATE})")
        appendLine("Built: ${BuildConfig.BUILD_DATE}, shader cache format ${BuildConfig.SHADER_CACHE_VERSION}")
        // Uses the English tag, not the localized label.
        for (row in rows(context)) appendLine("${row.english}: ${row.value}")
    }

    // Queried over a throwaway EGL surface
    private var gpu: String? = null
    private fun gpu(): String? {
        gpu?.let { return it }
        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1].
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            EGL14.eglChooseConfig(display, intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE), 0, configs, 0, 1, count, 0)
            if (count[0] == 0) return null
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, surface, surface, context)
            // glGetString needs a current context, hence the eglMakeCurrent just before.
            gpu = GLES20.glGetString(GLES20.GL_RENDERER)
            // The context is released before the surface and context are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        } catch (e: Exception) {
            // Failures are only logged; the cached name, possibly null, is still returned.
            Log.w(AppFolders.TAG, "about: no GPU name", e)
        }
        return gpu
    }

    private fun vulkan(context: Context): String? {
        val feature = context.packageManager.systemAvailableFeatures.firstOrNull {
            it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION
        } ?: return null
        val version = feature.version
        // Vulkan packs the major version above bit 22 and the minor in the next 10 bits; 0x401000
        // gives "Vulkan 1.1", and the patch number is dropped.
        return "Vulkan ${version shr 22}.${(version shr 12) and 0x3ff}"
    }
}
