/*
 * Runs a native shader generator as a child process inside a foreground service and turns its
 * output into a shared Status that the UI and notifications read. The companion's start sends an
 * intent; onStartCommand launches the process, and a reader thread parses each output line into
 * Status and publishes it. When the output ends, the exit code picks the final state, and finish
 * runs on the main thread to release the wake lock and stop the service. A stop request writes a
 * marker file next to the cache and kills the process if it is still running 20 seconds later.
 */
package org.evvonor.recompiled

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the shader generator in a foreground service and reports its progress.
 */
class ShaderBuildService : Service() {

    /**
     * RUNNING covers the whole run; the other three end states come from the exit code in read, or
     * from a failed launch.
     */
    enum class State { IDLE, RUNNING, DONE, STOPPED, FAILED }

    /**
     * done/total come from "translated" lines, read/packages from "read ... packages" lines, and
     * line is the last non-empty output line or an error message.
     */
    data class Status(
        val state: State = State.IDLE,
        val done: Int = 0,
        val total: Int = 0,
        val read: Int = 0,
        val packages: Int = 0,
        val line: String = ""
    )

    private val main = Handler(Looper.getMainLooper())
    private var process: Process? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var out: File? = null
    private var lastNotified = 0L

    companion object {
        /**
         * Written by the reader thread through publish and read on the main thread, so it is
         * volatile.
         */
        @Volatile
        var status = Status()
            private set
        /**
         * Invoked on the main thread with each published status.
         */
        var listener: ((Status) -> Unit)? = null

        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val EXTRA_GAME = "game"
        private const val EXTRA_OUT = "out"
        private const val EXTRA_FRESH = "fresh"
        private const val EXTRA_UPDATE = "update"
        private const val CHANNEL = "shaders"
        private const val NOTIFICATION_RUNNING = 1
        private const val NOTIFICATION_DONE = 2
        private const val EXIT_STOPPED = 5

        fun start(context: Context, game: File, out: File, fresh: Boolean, update: Boolean = false) {
            context.startForegroundService(
                Intent(context, ShaderBuildService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_GAME, game.absolutePath)
                    .putExtra(EXTRA_OUT, out.absolutePath)
                    .putExtra(EXTRA_FRESH, fresh)
                    .putExtra(EXTRA_UPDATE, update)
            )
        }

        fun stop(context: Context) {
            if (status.state != State.RUNNING) return
            context.startService(
                Intent(context, ShaderBuildService::class.java).setAction(ACTION_STOP)
            )
        }

        /** Where the last stopped build stopped, if its partial cache remains. */
        fun stoppedAt(cache: File): Int {
            val partial = File("${cache.path}.partial")
            if (!partial.isFile) return 0
            val header = ByteArray(12)
            // A file shorter than 12 bytes, or a read returning fewer bytes, yields 0.
            partial.inputStream().use { if (it.read(header) != header.size) return 0 }
            // "MSHC", then two 32-bit little-endian values.
            if (String(header, 0, 4, Charsets.US_ASCII) != "MSHC") return 0
            // Masking each byte with 0xff stops sign extension, so byte 0x80 adds 128 rather than
            // -128 to the result.
            fun u32(at: Int) = (header[at].toInt() and 0xff) or
                    ((header[at + 1].toInt() and 0xff) shl 8) or
                    ((header[at + 2].toInt() and 0xff) shl 16) or
                    ((header[at + 3].toInt() and 0xff) shl 24)
            // Only a header of the current cache version is trusted. Bytes 10 27 00 00 at offset 8 give
            // 0x2710, which is 10000.
            return if (u32(4) == BuildConfig.SHADER_CACHE_VERSION) u32(8) else 0
        }

        /**
         * Translation progress takes priority over package reading: with total 40 and packages 3,
         * the translating text is shown.
         */
        fun statusText(context: Context, s: Status): String = when {
            s.state == State.RUNNING && s.total > 0 ->
                context.getString(R.string.shaders_build_translating, s.done, s.total)
            s.state == State.RUNNING && s.packages > 0 ->
                context.getString(R.string.shaders_build_reading, s.read, s.packages)
            s.state == State.RUNNING -> s.line
            s.state == State.DONE -> context.getString(R.string.shaders_build_done)
            s.state == State.STOPPED -> context.getString(R.string.shaders_build_stopped)
            s.state == State.FAILED -> context.getString(R.string.shaders_build_failed, s.line)
            else -> ""
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A start while a process is running is ignored, so two generators never run at
                // once.
                if (process == null) start(
                    File(intent.getStringExtra(EXTRA_GAME)!!),
                    File(intent.getStringExtra(EXTRA_OUT)!!),
                    intent.getBooleanExtra(EXTRA_FRESH, false),
                    intent.getBooleanExtra(EXTRA_UPDATE, false)
                )
            }
            ACTION_STOP -> requestStop()
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY
    }

    private fun start(game: File, out: File, fresh: Boolean, update: Boolean) {
        this.out = out
        out.parentFile?.mkdirs()
        // requestStop writes this marker; deleting any leftover keeps it out of the new run.
        File("${out.path}.stop").delete()
        val native = applicationInfo.nativeLibraryDir
        val command = mutableListOf(
            "$native/libmantra_shadergen.so",
            "--game", game.absolutePath,
            "--out", out.absolutePath,
            "--parent", android.os.Process.myPid().toString(),
            // Beside the cache.
            "--dumps", File(out.parentFile, "shader_dumps").absolutePath
        )
        if (fresh) command.add("--fresh")
        if (update) command.add("--update")
        // Pass the DLC folder along when it exists.
        out.parentFile?.parentFile
            ?.let { Dlc.folder(it) }
            ?.takeIf { it.isDirectory }
            ?.let { command.addAll(listOf("--dlc", it.absolutePath)) }

        // Published before startForeground so the first notification shows the starting text and
        // not the previous result.
        publish(Status(State.RUNNING, line = getString(R.string.shaders_build_starting)))
        startForeground()

        // Keep the CPU awake while the build runs.
        (getSystemService(POWER_SERVICE) as PowerManager).run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${AppFolders.TAG}:shaders").apply {
                @Suppress("WakelockTimeout")
                acquire(TimeUnit.HOURS.toMillis(6))
                wakeLock = this
            }
        }

        process = try {
            // Merging stderr into stdout lets the single reader thread log and parse every line
            // and keeps both pipes drained.
            ProcessBuilder(command).redirectErrorStream(true).apply {
                environment()["LD_LIBRARY_PATH"] = native
                environment()["TMPDIR"] = cacheDir.absolutePath
            }.start()
        } catch (e: Exception) {
            Log.e(AppFolders.TAG, "shader build: cannot start", e)
            // A launch failure goes straight to FAILED with the exception message as the shown
            // line.
            finish(Status(State.FAILED, line = e.message ?: e.toString()))
            return
        }

        val p = process!!
        Thread({ read(p) }, "shadergen-output").start()
    }

    private fun read(p: Process) {
        // Starts from the RUNNING status published in start, so counts carry over between lines.
        var s = status
        val translating = Regex("""^\s*translated (\d+)/(\d+)""")
        val reading = Regex("""^\s*read (\d+)/(\d+) packages""")
        p.inputStream.bufferedReader().use { reader ->
            reader.lineSequence().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                Log.i(AppFolders.TAG, "shadergen: $line")
                // For "translated 12/40", done becomes 12 and total 40. A line matching neither
                // pattern changes only the text.
                translating.find(line)?.let {
                    s = s.copy(done = it.groupValues[1].toInt(), total = it.groupValues[2].toInt())
                }
                reading.find(line)?.let {
                    s = s.copy(read = it.groupValues[1].toInt(), packages = it.groupValues[2].toInt())
                }
                s = s.copy(line = line)
                publish(s)
            }
        }
        // Reached only after the process closes its output; waitFor then gives the exit code.
        val code = p.waitFor()
        val state = when (code) {
            0 -> State.DONE
            // Exit code 5 counts as a stop requested by the user, not a failure.
            EXIT_STOPPED -> State.STOPPED
            else -> State.FAILED
        }
        // finish changes service fields, so it is posted to the main thread rather than run on
        // this worker.
        main.post { finish(s.copy(state = state)) }
    }

    private fun requestStop() {
        val p = process ?: return
        val out = out ?: return
        File("${out.path}.stop").writeText("stop\n")
        // The identity check skips the kill if this process has already finished or a newer build
        // has replaced it.
        main.postDelayed({ if (process === p) p.destroyForcibly() }, 20_000)
    }

    private fun finish(status: Status) {
        process = null
        // Removes the stop marker so it cannot affect the next build.
        out?.let { File("${it.path}.stop").delete() }
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        publish(status)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // A stopped build gets no result notification; done and failed builds do, under a separate
        // id that outlives the foreground one.
        if (status.state == State.DONE || status.state == State.FAILED)
            notificationManager().notify(NOTIFICATION_DONE, notification(status, ongoing = false))
        stopSelf()
    }

    override fun onDestroy() {
        // A process still running when the service is destroyed is killed here, because finish
        // will not run for it.
        process?.destroyForcibly()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    private fun notificationManager() =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun startForeground() {
        // Creating a channel that already exists is harmless, so this runs on every start.
        notificationManager().createNotificationChannel(
            NotificationChannel(
                CHANNEL, getString(R.string.shaders_build_channel), NotificationManager.IMPORTANCE_LOW
            )
        )
        // Clear the previous build's result notification.
        notificationManager().cancel(NOTIFICATION_DONE)
        val notification = notification(status, ongoing = true)
        // From Android 10 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_RUNNING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_RUNNING, notification)
        }
    }

    private fun notification(s: Status, ongoing: Boolean): Notification {
        // Request code 0 keeps this intent separate from the stop action's request code 1.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, LauncherActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder =
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(tap)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string.section_shaders))
                .setContentText(statusText(this, s))
        if (ongoing) {
            // Determinate progress uses translation counts first, then package counts; with
            // neither, the bar is indeterminate.
            if (s.total > 0) builder.setProgress(s.total, s.done, false)
            else if (s.packages > 0) builder.setProgress(s.packages, s.read, false)
            else builder.setProgress(0, 0, true)
            val stop = PendingIntent.getService(
                this, 1,
                Intent(this, ShaderBuildService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                Notification.Action.Builder(
                    null, getString(R.string.shaders_build_stop), stop
                ).build()
            )
        }
        return builder.build()
    }

    private fun publish(s: Status) {
        // Set at once on the calling thread, so stop and statusText see the latest state before
        // the posted listener call runs.
        status = s
        main.post {
            listener?.invoke(s)
            val now = System.currentTimeMillis()
            // Running notifications are refreshed at most once per second. Updates at 0, 400 and
            // 1100 ms after a refresh at 0 refresh only at 0 and 1100. After finish clears
            // process, a late RUNNING update cannot bring the notification back.
            if (process != null && s.state == State.RUNNING && now - lastNotified > 1000) {
                lastNotified = now
                notificationManager().notify(NOTIFICATION_RUNNING,
                    notification(s, ongoing = true))
            }
        }
    }
}
