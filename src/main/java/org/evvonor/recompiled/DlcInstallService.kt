/*
 * Runs an Android foreground service that installs packages from document uris into a files
 * folder, on one background thread while holding a partial wake lock. The companion's start sends
 * ACTION_START. onStartCommand then calls start, which publishes a running status, goes
 * foreground, takes the wake lock and spawns a worker running installAll. The worker's result is
 * posted to finish on the main thread. Each uri is either a single package or a zip scanned for
 * entries with a known four-byte magic, which are staged to a file and then installed. Progress
 * goes through publish into the companion's status, its listener and a throttled notification, and
 * the volatile cancel flag is polled by the loops and by Tracker.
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
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Foreground service that installs DLC packages, holding a wake lock while it runs.
 */
class DlcInstallService : Service() {

    /**
     * publish and finish post here, so listener calls, notifications and the worker field are
     * handled on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Supplies localized texts to Dlc.readHeader for the cases it rejects.
     */
    private val messages = object : Dlc.Messages {
        override fun otherGame(title: String) = getString(R.string.dlc_other_game, title)
        override fun notAddOn(type: String) = getString(R.string.dlc_not_add_on, type)
        override val titleUpdate get() = getString(R.string.dlc_title_update)
        override val notPackage get() = getString(R.string.dlc_not_package)
    }

    /**
     * Volatile because it is set on the main thread by onStartCommand and onDestroy but read on
     * the worker thread and through Tracker.
     */
    @Volatile private var cancel = false
    /**
     * Non-null only between start and finish; it blocks a second ACTION_START and gates running
     * notifications in publish.
     */
    private var worker: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Timestamps for throttling, in milliseconds; zero lets the first update through.
     */
    private var lastProgress = 0L
    private var lastNotified = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A start request while a worker exists is ignored, so only one batch runs at a time;
            // missing uris become an empty list, but a missing files extra throws.
            ACTION_START -> if (worker == null) {
                val uris = intent?.getStringArrayListExtra(EXTRA_URIS)
                val files = intent?.getStringExtra(EXTRA_FILES)!!
                start(uris?.map(Uri::parse) ?: emptyList(), File(files))
            }

            // Only sets the flag; the worker notices it at its next check.
            ACTION_STOP -> cancel = true
        }
        // The service is not restarted if its process is killed.
        return START_NOT_STICKY
    }

    private fun start(uris: List<Uri>, files: File) {
        // Clears a cancel left over from a previous stopped run.
        cancel = false
        publish(
            Status(
                state = State.RUNNING,
                line = getString(R.string.dlc_reading)
            )
        )
        // Comes after publish because the first notification is built from the companion status
        // that publish has just set.
        startForeground()

        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${AppFolders.TAG}:dlc").apply {
            // The two-hour timeout lets the lock lapse on its own if finish is never reached.
            acquire(TimeUnit.HOURS.toMillis(2))
        }

        // Any exception becomes a FAILED status carrying its message, so finish is always posted
        // exactly once.
        worker = Thread({
            val result = try {
                installAll(uris, files)
            } catch (e: Exception) {
                Log.e(AppFolders.TAG, "dlc install", e)
                status.copy(state = State.FAILED, errors = e.message ?: e.toString())
            }
            main.post { finish(result) }
        }, "dlc-install").also(Thread::start)
    }

    /**
     * Falls back to the text after the last '/' of the uri's last path segment, then to "?"; for
     * example, "primary:Download/a.zip" gives "a.zip".
     */
    private fun displayName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "?"

    /**
     * Installing one package does not stop the rest; every failure is reported at the end.
     */
    private fun installAll(uris: List<Uri>, files: File): Status {
        val errors = ArrayList<String>()
        var installed = 0
        for (uri in uris) {
            // Cancel is checked before each document, and the result keeps the count installed so
            // far.
            if (cancel) return status.copy(
                state = State.STOPPED,
                installed = installed,
                errors = errors.joinToString("\n")
            )
            val displayName = displayName(uri)
            try {
                installed += installDocument(uri, displayName, files)
            } catch (e: Dlc.Stopped) {
                // A stop aborts the whole batch, not just this document.
                return status.copy(
                    state = State.STOPPED,
                    installed = installed,
                    errors = errors.joinToString("\n")
                )
            } catch (e: Exception) {
                // Any other failure is recorded as "name: message" and the loop moves on to the
                // next uri.
                Log.e(AppFolders.TAG, "dlc install: $displayName", e)
                errors += "$displayName: ${e.message ?: e}"
            }
        }
        // One error makes the batch FAILED; for example, three uris with one failure give FAILED,
        // installed 2 and one error line.
        return status.copy(
            state = if (errors.isEmpty()) State.DONE else State.FAILED,
            installed = installed,
            errors = errors.joinToString("\n")
        )
    }

    /**
     * Returns the number of packages installed from the document: one for a package, any number for a zip.
     */
    private fun installDocument(uri: Uri, displayName: String, files: File): Int {
        // A null descriptor is reported as "not a package".
        val opened = contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException(getString(R.string.dlc_not_package))
        return opened.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use { channel ->
                val head = Dlc.head(channel)
                // A leading "PK" marks a zip; the uri is then reopened as a stream, and use closes
                // this descriptor on the early return.
                if (head.size >= 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
                    return installZip(uri, displayName, files)
                }
                val header = Dlc.readHeader(head, messages)
                // Tries the name without its extension first, and otherwise passes the full
                // display name on to packageName.
                val pkg = packageName(displayName.substringBeforeLast('.').takeIf(Dlc::isPackageName) ?: displayName, header)
                // Zero totals show an indeterminate bar until Tracker.total reports a size.
                publish(status.copy(doneBytes = 0, totalBytes = 0, line = header.displayName))
                // Tracker lets the install read cancel and report totals and progress through
                // publish.
                Dlc.install(files, pkg, channel, header, Tracker())
                1
            }
        }
    }

    /**
     * Uses the file name if it already is a package name, otherwise the known package whose name matches
     * the header's display name.
     */
    private fun packageName(fileName: String, header: Dlc.PackageInfo): String {
        // The file name wins and is upper-cased, so names differing only in case give the same
        // package.
        if (Dlc.isPackageName(fileName)) return fileName.uppercase()
        // Case-insensitive match against the known list; the first match wins.
        Dlc.known.firstOrNull { it.name.equals(header.displayName, true) }?.pkg?.let { return it }

        throw IOException(getString(R.string.dlc_bad_name))
    }

    /**
     * Installs every package found in a zip, including nested zips up to three levels deep.
     */
    private fun installZip(uri: Uri, zipName: String, files: File): Int {
        // Created first because StatFs below queries this path.
        val dlc = Dlc.folder(files).apply { mkdirs() }

        val stream = contentResolver.openInputStream(uri)
            ?: throw IOException(getString(R.string.dlc_not_package))
        var found = false
        // Depth 3 lets the top zip plus three levels of nested zips be read; at depth 0, nested
        // zips are skipped.
        val installed = stream.buffered(1 shl 20).let(::ZipInputStream)
            .use { entries -> installFromZip(entries, files, dlc, depth = 3) { found = true } }
        // Raised only when no entry at any level had a known magic.
        if (!found) throw IOException(getString(R.string.dlc_zip_empty))
        return installed
    }

    private fun installFromZip(zip: ZipInputStream, files: File, dlc: File, depth: Int, onFound: () -> Unit): Int {
        var installed = 0
        while (!cancel) {
            // The end of the archive returns the count; leaving the loop because of cancel ends at
            // the throw below.
            val entry = zip.nextEntry ?: return installed
            if (entry.isDirectory) continue
            // Strips both separator styles, so "a/b\c.con" becomes "c.con".
            val name = entry.name.substringAfterLast('/').substringAfterLast('\\')

            if (name.endsWith(".zip", true)) {
                // nested zip: read it as a stream
                if (depth > 0) installed += installFromZip(ZipInputStream(zip), files, dlc, depth - 1, onFound)
                continue
            }

            // read the four-byte magic of the entry
            val magic = ByteArray(4)
            var read = 0
            while (read < magic.size) {
                // read may return fewer bytes than asked, so it loops until four bytes arrive or
                // the entry ends.
                val n = zip.read(magic, read, magic.size - read)
                if (n < 0) break
                read += n
            }
            // Entries shorter than four bytes, or without "LIVE", "PIRS" or "CON ", are skipped
            // silently.
            if (read < magic.size || String(magic, 0, read, Charsets.ISO_8859_1) !in setOf("LIVE", "PIRS", "CON ")) continue
            onFound()

            // the package is copied to a staging file before it is installed
            if (entry.size > 0) {
                // Checked only when the size is known; twice the entry size is required, so a 3
                // GiB entry with 4.5 GiB free fails with "6.0 GB" and "4.5 GB".
                val free = StatFs(dlc.absolutePath).availableBytes
                val needed = entry.size * 2
                if (free < needed) throw IOException(getString(R.string.dlc_no_space, needed.toGiB(), free.toGiB()))
            }

            // A single fixed staging name, deleted in finally whether the install succeeds, fails
            // or is stopped.
            val staged = File(dlc.parentFile, "unzip.download")
            try {
                // An unknown size of -1 becomes 0, so the bar stays indeterminate.
                publish(
                    status.copy(
                        doneBytes = 0,
                        totalBytes = entry.size.coerceAtLeast(0),
                        line = getString(R.string.dlc_unzipping, name.take(8))
                    )
                )
                staged.outputStream().use { out ->
                    out.write(magic)
                    val buffer = ByteArray(1 shl 20)
                    var done = read.toLong()
                    while (true) {
                        // Cancel is checked before each read of up to 1 MiB; Stopped passes
                        // through finally up to installAll.
                        if (cancel) throw Dlc.Stopped()
                        val n = zip.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        publishProgress(done)
                    }
                }
                // Reopened as a channel, the same kind of input installDocument passes to
                // Dlc.install.
                RandomAccessFile(staged, "r").use { raw ->
                    val channel = raw.channel
                    val header = Dlc.readHeader(Dlc.head(channel), messages)
                    // Unlike installDocument, the entry name keeps its extension here.
                    val pkg = packageName(name, header)
                    publish(status.copy(doneBytes = 0, totalBytes = 0, line = header.displayName))
                    Dlc.install(files, pkg, channel, header, Tracker())
                    installed++
                }
            } finally {
                staged.delete()
            }
        }
        // Reached only when cancel was set between entries.
        throw Dlc.Stopped()
    }

    /**
     * Divides by 2^30, so 3221225472 bytes gives "3.0 GB".
     */
    private fun Long.toGiB() = "%.1f GB".format(this / (1 shl 30).toDouble())

    private fun publishProgress(doneBytes: Long) {
        val now = System.currentTimeMillis()
        // At most one byte update every 250 ms reaches publish.
        if (now - lastProgress < 250) return
        lastProgress = now
        publish(status.copy(doneBytes = doneBytes))
    }

    private fun finish(result: Status) {
        // Cleared first, so posts still queued from the worker skip the running notification.
        worker = null
        // Released only if still held, since the timed lock may already have expired.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        publish(result)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // A STOPPED run ends with no completion notification.
        if (result.state == State.DONE || result.state == State.FAILED) {
            notificationManager().notify(NOTIFICATION_DONE, notification(result, ongoing = false))
        }
        stopSelf()
    }

    /**
     * Tells the worker to stop and releases the wake lock.
     */
    override fun onDestroy() {
        // The worker thread is not joined; it ends at its next cancel check.
        cancel = true
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        super.onDestroy()
    }

    private fun startForeground() {
        notificationManager().createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                getString(R.string.dlc_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Removes the completion notice of an earlier run.
        notificationManager().cancel(NOTIFICATION_DONE)
        val notification = notification(status, ongoing = true)
        // From Android Q on, the foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_RUNNING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(NOTIFICATION_RUNNING, notification)
    }

    private fun notification(status: Status, ongoing: Boolean): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, LauncherActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(open)
            .setOngoing(ongoing).setOnlyAlertOnce(true).setContentTitle(getString(R.string.dlc_title))
            .setContentText(statusText(this, status))
        if (ongoing) {
            if (status.totalBytes > 0) {
                // Progress is in thousandths: 250 of 1000 bytes gives 250.
                notification.setProgress(1000, (status.doneBytes * 1000 / status.totalBytes).toInt(), false)
            } else notification.setProgress(0, 0, true)

            // Request code 1 keeps this intent distinct from the activity intent that uses 0.
            val stop = PendingIntent.getService(
                this,
                1,
                Intent(this, DlcInstallService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            notification.addAction(Notification.Action.Builder(null, getString(R.string.cancel), stop).build())
        }
        return notification.build()
    }

    private fun publish(status: Status) {
        // Set synchronously on the calling thread, so the next status.copy builds on it.
        DlcInstallService.status = status
        main.post {
            listener?.invoke(status)
            // skipped once finish() has run, so its notification is not overwritten
            val now = System.currentTimeMillis()
            // Running notifications are refreshed at most once per second.
            if (worker != null && status.state == State.RUNNING && now - lastNotified > 1000) {
                lastNotified = now
                notificationManager().notify(NOTIFICATION_RUNNING, notification(status, ongoing = true))
            }
        }
    }

    private fun notificationManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private inner class Tracker : Dlc.Progress {
        override val cancelled get() = cancel
        override fun total(bytes: Long) =
            publish(status.copy(doneBytes = 0, totalBytes = bytes))

        override fun done(bytes: Long) = publishProgress(bytes)
    }

    /**
     * IDLE lasts until the first publish; DONE, STOPPED and FAILED end a run.
     */
    enum class State { IDLE, RUNNING, DONE, STOPPED, FAILED }

    /**
     * line is the current label, and errors holds one "name: message" per line.
     */
    data class Status(
        val state: State = State.IDLE,
        val doneBytes: Long = 0,
        val totalBytes: Long = 0,
        val line: String = "",
        val installed: Int = 0,
        val errors: String = ""
    )

    companion object {
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val EXTRA_URIS = "uris"
        private const val EXTRA_FILES = "files"

        private const val CHANNEL = "dlc"
        /**
         * While a run is active, its ongoing notification uses this id; the completion notice uses
         * the other, so both can exist.
         */
        private const val NOTIFICATION_RUNNING = 21
        private const val NOTIFICATION_DONE = 22

        /**
         * The latest status published by the service.
         */
        @Volatile
        var status = Status()
            private set

        /**
         * Called on the main thread by publish, with one listener at a time.
         */
        var listener: ((Status) -> Unit)? = null

        /**
         * Starts installing the packages behind the given document uris.
         */
        fun start(context: Context, uris: List<Uri>, files: File) = context.startForegroundService(
            Intent(context, DlcInstallService::class.java)
                .setAction(ACTION_START)
                .putStringArrayListExtra(EXTRA_URIS, ArrayList(uris.map(Uri::toString)))
                .putExtra(EXTRA_FILES, files.absolutePath)
        )

        fun stop(context: Context) {
            // A no-op unless a run is in progress.
            if (status.state != State.RUNNING) return
            context.startService(Intent(context, DlcInstallService::class.java).setAction(ACTION_STOP))
        }

        /**
         * Describes a status as text, also used for the notification.
         */
        fun statusText(context: Context, status: Status): String = when (status.state) {
            // The percentage truncates: 512 of 2048 bytes gives 25.
            State.RUNNING -> if (status.totalBytes > 0) {
                context.getString(
                    R.string.dlc_progress,
                    (status.doneBytes * 100 / status.totalBytes).toInt(),
                    status.line
                )
            } else status.line
            State.DONE -> context.resources.getQuantityString(R.plurals.dlc_added, status.installed, status.installed)
            // Shows the installed count followed by each error line.
            State.FAILED -> context.resources.getQuantityString(
                R.plurals.dlc_added,
                status.installed,
                status.installed
            ) +
                    "\n" +
                    status.errors
            State.STOPPED -> context.getString(R.string.dlc_stopped)
            State.IDLE -> ""
        }
    }
}
