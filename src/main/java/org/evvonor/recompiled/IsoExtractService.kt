/*
 * Runs a disc-image unpack as a started foreground service. The companion's start sends an intent,
 * and onStartCommand launches one worker thread; that thread finds the volume, flattens the
 * directory tree into a list of entries, checks free space and copies each file in chunks.
 * Progress flows through publish, which stores the latest Status in the companion at once and
 * posts it to the main thread for the listener and a throttled notification. The cancel flag is
 * set by a stop intent or by onDestroy and is polled between files and chunks. finish then runs on
 * the main thread to release the wake lock, post the result notification and stop the service.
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
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.concurrent.TimeUnit

/**
 * Unpacks an Xbox 360 disc image (GDFX) into a folder.
 *
 * The work runs in a foreground service, so it carries on with the screen off. Files are
 * written straight from the image into the final folder.
 */
class IsoExtractService : Service() {
    /**
     * IDLE appears only as the default. The worker ends in DONE, STOPPED or FAILED, and finish
     * posts a lasting notification only for DONE and FAILED.
     */
    enum class State { IDLE, RUNNING, DONE, STOPPED, FAILED }

    /**
     * A snapshot shared with the UI. While running, line holds the current entry path; on failure
     * it holds the error text. The worker builds each new one from the last with copy, so fields
     * it does not name carry over.
     */
    data class Status(
        val state: State = State.IDLE,
        val doneBytes: Long = 0,
        val totalBytes: Long = 0,
        val line: String = "",
        val out: String = "",
    )

    /**
     * Non-null while an extract runs. A second start is ignored until finish clears this on the
     * main thread, and publish checks it before refreshing the ongoing notification.
     */
    private var worker: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Written on the main thread and read by the worker, so it is volatile to make the write
     * visible there.
     */
    @Volatile
    private var cancel = false
    /**
     * Only read and written inside code posted to the main thread.
     */
    private var lastNotified = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY means an extract cut off by a process kill is not restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Both extras are required here; a start intent without them throws at the null
            // assertions.
            ACTION_START -> if (worker == null) {
                val iso = Uri.parse(intent!!.getStringExtra(EXTRA_ISO)!!)
                val out = File(intent.getStringExtra(EXTRA_OUT)!!)
                start(iso, out)
            }

            // This only sets the flag. The worker returns STOPPED at its next check, and finish
            // then stops the service.
            ACTION_STOP -> cancel = true
        }
        return START_NOT_STICKY
    }

    private fun start(iso: Uri, out: File) {
        cancel = false
        // publish sets status synchronously, so the first foreground notification built just below
        // already shows this RUNNING state.
        publish(Status(state = State.RUNNING, line = getString(R.string.iso_reading), out = out.absolutePath))
        startForeground()

        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The two-hour timeout releases the lock by itself if finish never runs.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${AppFolders.TAG}:iso").apply {
            acquire(TimeUnit.HOURS.toMillis(2))
        }

        // Any Exception from the extract, including the IOException for a short image, becomes a
        // FAILED status carrying its message. The result is handed to finish on the main thread.
        worker = Thread({
            val result = try {
                extract(iso, out)
            } catch (e: Exception) {
                Log.e(AppFolders.TAG, "iso extract", e)
                status.copy(state = State.FAILED, line = e.message ?: e.toString())
            }
            main.post { finish(result) }
        }, "iso-extract").also { it.start() }
    }

    // ---- the disc --------------------------------------------------------------------------

    private fun extract(iso: Uri, out: File): Status {
        // A null descriptor is reported as not a disc. use closes both the descriptor and the
        // channel after the extract.
        val fd = contentResolver.openFileDescriptor(iso, "r")
            ?: return status.copy(state = State.FAILED, line = getString(R.string.iso_not_disc))
        return fd.use {
            FileInputStream(it.fileDescriptor).channel.use { channel -> extract(channel, out) }
        }
    }

    /**
     * Positional reads leave the channel's own position alone. The loop repeats partial reads
     * until the buffer is full, and reaching the end of the file first throws. The buffer comes
     * back flipped and little-endian, ready for absolute getInt and getShort.
     */
    private fun read(
        channel: FileChannel,
        offset: Long,
        length: Int,
    ): ByteBuffer =
        ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).also { buf ->
            var pos = offset
            while (buf.hasRemaining()) {
                val n = channel.read(buf, pos)
                if (n <= 0) throw IOException("the image ends early")
                pos += n
            }
            buf.flip()
        }

    private fun extract(channel: FileChannel, out: File): Status {
        val size = channel.size()
        val volume = findVolume(channel, size)
            ?: return status.copy(state = State.FAILED, line = getString(R.string.iso_not_disc))

        // The volume header lies 0x10000 bytes past the volume start. Bytes 20 and 24 hold the
        // root's sector and byte size as unsigned 32-bit values; the mask turns a raw -1 into
        // 4294967295, which then fails the range check.
        val header = read(channel, volume + 0x10000, 28)
        val rootSector = header.getInt(20).toLong() and 0xFFFFFFFFL
        val rootSize = header.getInt(24).toLong() and 0xFFFFFFFFL
        if (rootSize !in 13..MAX_FOLDER) {
            return status.copy(state = State.FAILED, line = getString(R.string.iso_not_disc))
        }

        val entries = mutableListOf<Entry>()
        readDirectory(channel, volume, rootSector, rootSize, "", entries, 0)

        val files = entries.filter { !it.directory }
        val total = files.sumOf { it.size }
        // Paths carry their folder prefix, so only a default.xex at the top level, in any letter
        // case, counts.
        if (entries.isEmpty() || entries.none { it.path.equals("default.xex", true) }) {
            return status.copy(state = State.FAILED, line = getString(R.string.iso_not_game))
        }

        out.mkdirs()
        // Files that already exist will be overwritten, so their bytes count as free. For example,
        // 3 GB free plus 2 GB already present passes a 4.5 GB image.
        val already = existingBytes(out, entries)
        val free = StatFs(out.absolutePath).availableBytes + already
        if (free < total) {
            return status.copy(
                state = State.FAILED,
                line = getString(R.string.iso_no_space, gib(total), gib(free)),
            )
        }

        // Remove an earlier copy of the game file; it is written again last.
        entries.firstOrNull { it.path.equals("default.xex", true) }?.let { File(out, it.path).delete() }

        publish(status.copy(totalBytes = total))

        // The game file goes in last, after everything around it.
        val ordered = entries.sortedBy { it.path.equals("default.xex", true) }

        var done = 0L
        // One 4 MiB direct buffer is reused for every chunk.
        val buffer = ByteBuffer.allocateDirect(CHUNK)
        for (entry in ordered) {
            if (cancel) return status.copy(state = State.STOPPED)
            val file = File(out, entry.path)
            if (entry.directory) {
                file.mkdirs()
                continue
            }
            file.parentFile?.mkdirs()
            publish(status.copy(doneBytes = done, line = entry.path))

            FileOutputStream(file).use { stream ->
                val target = stream.channel
                // Sectors count from the volume start, so sector 100 begins 204800 bytes past the
                // volume.
                var offset = volume + entry.sector * SECTOR
                var i = entry.size
                while (i > 0) {
                    // A stop in mid-file deletes only the partial file. Files that were already
                    // finished stay.
                    if (cancel) {
                        stream.close()
                        file.delete()
                        return status.copy(state = State.STOPPED)
                    }
                    buffer.clear()
                    // Each pass reads at most one chunk; a 5 MiB file goes as 4 MiB, then 1 MiB.
                    buffer.limit(minOf(CHUNK.toLong(), i).toInt())
                    while (buffer.hasRemaining()) {
                        // Reading at offset plus the buffer position lets a partial read resume
                        // where it stopped.
                        val n = channel.read(buffer, offset + buffer.position())
                        if (n <= 0) throw IOException("the image ends early (${entry.path})")
                    }
                    buffer.flip()
                    val wrote = buffer.remaining()
                    while (buffer.hasRemaining()) target.write(buffer)
                    offset += wrote
                    i -= wrote
                    done += wrote
                    publishProgress(done)
                }
            }
        }
        return status.copy(state = State.DONE, doneBytes = total, line = "")
    }

    /**
     * For a folder, sector and size describe its own directory record, which readDirectory reads
     * next.
     */
    private class Entry(
        val path: String,
        val sector: Long,
        val size: Long,
        val directory: Boolean,
    )

    /**
     * Reads one directory's records, and, depth first, its subdirectories.
     *
     * The records form a binary tree whose links count in 4-byte units from the start of
     * the directory.
     */
    private fun readDirectory(
        channel: FileChannel,
        volume: Long,
        sector: Long,
        byteSize: Long,
        prefix: String,
        out: MutableList<Entry>,
        depth: Int,
    ) {
        /**
         * Empty folders yield nothing, and nesting deeper than 32 levels is silently dropped.
         */
        if (byteSize == 0L || depth > 32) return
        // One buffer holds the whole folder, so, as for the root, a size past MAX_FOLDER is refused.
        if (byteSize > MAX_FOLDER) throw IOException("a folder record is damaged ($prefix)")
        val buffer = read(channel, volume + sector * SECTOR, byteSize.toInt())

        fun record(
            index: Int,
            seen: HashSet<Int>,
        ) {
            // Each record starts at its index times 4; for example, index 3 starts at byte 12. It
            // holds two 16-bit links, a 32-bit sector, a 32-bit size, an attribute byte, a
            // name-length byte and the name, so the fixed part is 14 bytes.
            val at = index * 4
            if (at + 14 > byteSize) return
            // A link pointing back to a visited record would loop forever; the seen set ends that
            // branch instead.
            if (!seen.add(index)) return
            val left = buffer.getShort(at).toInt() and 0xFFFF
            val right = buffer.getShort(at + 2).toInt() and 0xFFFF
            // A record with both links at 0xFFFF is skipped, and its subtrees with it.
            if (left == 0xFFFF && right == 0xFFFF) return
            val fileSector = buffer.getInt(at + 4).toLong() and 0xFFFFFFFFL
            val fileSize = buffer.getInt(at + 8).toLong() and 0xFFFFFFFFL
            val attributes = buffer.get(at + 12).toInt() and 0xFF
            val nameLength = buffer.get(at + 13).toInt() and 0xFF
            if (at + 14 + nameLength > byteSize) return
            // ISO_8859_1 maps each byte to one char, so the name never fails to decode.
            val name = String(buffer.array(), at + 14, nameLength, Charsets.ISO_8859_1)

            // The tree reads in order: what sorts before comes out first.
            if (left != 0) record(left, seen)

            // Only plain names: entries that could climb out of the folder are skipped.
            if (name.isNotEmpty() && name != "." && name != ".." &&
                !name.contains('/') && !name.contains('\\')
            ) {
                val path = prefix + name
                val folder = (attributes and ATTRIBUTE_DIRECTORY) != 0
                out.add(Entry(path, fileSector, fileSize, folder))
                if (folder) {
                    // The new prefix ends in a slash, so File(out, path) nests the children inside
                    // this folder.
                    readDirectory(channel, volume, fileSector, fileSize, "$path/", out, depth + 1)
                }
            }

            if (right != 0) record(right, seen)
        }

        /**
         * A link of 0 is treated as no child, so record 0 can only be reached as the starting
         * point.
         */
        record(0, HashSet())
    }

    /** Bytes already taken in [out] by the image's files, which the extract writes over. */
    private fun existingBytes(
        out: File,
        entries: List<Entry>,
    ): Long {
        var have = 0L
        // Only regular files count. A folder or a missing path at an entry's place adds nothing.
        for (e in entries.filter { !it.directory }) File(out, e.path).let { if (it.isFile) have += it.length() }
        return have
    }

    /**
     * For example, 7516192768 bytes gives "7.0 GB". format uses the default locale, so the decimal
     * mark may be a comma.
     */
    private fun gib(bytes: Long): String = "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))

    /**
     * Returns where the volume starts inside the file, or null when none of the known
     * offsets holds the volume magic.
     */
    private fun findVolume(
        channel: FileChannel,
        size: Long,
    ): Long? {
        // The offsets are tried in order, and the first whose probe matches wins.
        val candidates = longArrayOf(0x00, 0xFB20, 0x20600, 0x2080000, 0xFD90000, 0x18300000)
        for (offset in candidates) {
            // An offset is skipped when the file is too short to hold a header there.
            if (offset + 0x10000 + 0x800 > size) continue
            val probe = read(channel, offset + 0x10000, 20)
            // The probe is exactly as long as MAGIC, 20 bytes, so the whole field must match.
            if (String(probe.array(), Charsets.US_ASCII) == MAGIC) return offset
        }
        return null
    }

    private fun publishProgress(done: Long) {
        val now = System.currentTimeMillis()
        // This keeps the worker to at most four status posts a second, however small the chunks.
        if (now - lastProgress < 250) return
        lastProgress = now
        publish(status.copy(doneBytes = done))
    }

    private var lastProgress = 0L

    // ---- notification and state -------------------------------------------------------------

    override fun onDestroy() {
        // A running worker sees the flag at its next check.
        cancel = true
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    private fun finish(result: Status) {
        // Clearing worker lets a later start intent begin a new extract and stops publish from
        // re-showing the ongoing notification.
        worker = null
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        publish(result)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // STOPPED gets no result notification; the running one is simply removed.
        if (result.state == State.DONE || result.state == State.FAILED) {
            notificationManager().notify(NOTIFICATION_DONE, notification(result, ongoing = false))
        }
        stopSelf()
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun startForeground() {
        val channel =
            NotificationChannel(CHANNEL, getString(R.string.iso_channel), NotificationManager.IMPORTANCE_LOW)
        notificationManager().createNotificationChannel(channel)
        // Clears the previous run's result notification before a new run begins.
        notificationManager().cancel(NOTIFICATION_DONE)

        val notification = notification(status, ongoing = true)
        // From Q on, the foreground service type is passed along with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_RUNNING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_RUNNING, notification)
        }
    }

    private fun notification(
        s: Status,
        ongoing: Boolean,
    ): Notification {
        val open =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, LauncherActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val n =
            Notification
                .Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.iso_title))
                .setContentText(statusText(this, s))
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
        if (ongoing) {
            if (s.totalBytes > 0) {
                // The bar counts in thousandths: 1.5 GB done of 6 GB gives 250 of 1000.
                n.setProgress(1000, (s.doneBytes * 1000 / s.totalBytes).toInt(), false)
            } else {
                // Shown as indeterminate until the total is known.
                n.setProgress(0, 0, true)
            }
            // Request code 1 keeps this PendingIntent apart from the open intent's 0.
            val stop =
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, IsoExtractService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            n.addAction(
                Notification.Action
                    .Builder(null, getString(R.string.iso_stop), stop)
                    .build(),
            )
        }
        return n.build()
    }

    private val main = Handler(Looper.getMainLooper())

    private fun publish(s: Status) {
        // The status is set at once on the caller's thread, while listeners only hear about it on
        // the main thread.
        status = s
        main.post {
            listener?.invoke(s)
            // Posts that arrive after finish has cleared worker do not bring the ongoing
            // notification back.
            if (worker != null && s.state == State.RUNNING) {
                // Refresh the shade at most once a second.
                val now = System.currentTimeMillis()
                if (now - lastNotified > 1000) {
                    lastNotified = now
                    notificationManager().notify(NOTIFICATION_RUNNING, notification(s, ongoing = true))
                }
            }
        }
    }

    companion object {
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        private const val EXTRA_ISO = "iso"
        private const val EXTRA_OUT = "out"
        private const val CHANNEL = "iso"
        private const val NOTIFICATION_RUNNING = 11
        private const val NOTIFICATION_DONE = 12
        private const val SECTOR = 2048L
        /**
         * 4 shl 20 is 4194304 bytes, or 4 MiB.
         */
        private const val CHUNK = 4 shl 20
        /** The largest folder record read, in one buffer: 32 MiB. */
        private const val MAX_FOLDER = 32L * 1024 * 1024
        private const val ATTRIBUTE_DIRECTORY = 0x10
        private const val MAGIC = "MICROSOFT*XBOX*MEDIA"

        /**
         * Written by the worker thread and read from the main thread, hence volatile.
         */
        @Volatile
        var status: Status = Status()
            private set

        /**
         * Invoked only on the main thread, once for each published status.
         */
        var listener: ((Status) -> Unit)? = null

        fun start(
            context: Context,
            iso: Uri,
            out: File,
        ) {
            // startForegroundService expects startForeground soon; onStartCommand calls it
            // synchronously through start.
            context.startForegroundService(
                Intent(context, IsoExtractService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_ISO, iso.toString())
                    .putExtra(EXTRA_OUT, out.absolutePath),
            )
        }

        fun stop(context: Context) {
            // When no extract is running, this does nothing.
            if (status.state != State.RUNNING) return
            context.startService(Intent(context, IsoExtractService::class.java).setAction(ACTION_STOP))
        }

        fun statusText(
            context: Context,
            s: Status,
        ): String =
            when {
                // A whole percent, rounded down: 3 GB done of 12 GB shows 25.
                s.state == State.RUNNING && s.totalBytes > 0 ->
                    context.getString(R.string.iso_progress, (s.doneBytes * 100 / s.totalBytes).toInt(), s.line)

                s.state == State.RUNNING -> s.line

                s.state == State.DONE -> context.getString(R.string.iso_done)

                s.state == State.STOPPED -> context.getString(R.string.iso_stopped)

                s.state == State.FAILED -> context.getString(R.string.iso_failed, s.line)

                else -> ""
            }
    }
}
