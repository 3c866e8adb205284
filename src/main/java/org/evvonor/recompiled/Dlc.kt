package org.evvonor.recompiled

import androidx.annotation.StringRes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Add-on packages for the game: finding them on the device, reading an STFS
 * package's head, and installing its files into the folder the game reads.
 *
 * Installed add-ons live under one fixed folder:
 *
 *   files/0000000000000000/43430817/00000002/
 *
 * A package is STFS, the console's own file system in a file. This reads it,
 * so the app needs no extraction tool: parse the head for the title, add-on
 * type and display name, then the volume, the chained file table and every
 * block of data, written out to the folder the game expects.
 */
object Dlc {

    const val TITLE_ID = 0x43430817
    private const val MARKETPLACE = 0x00000002
    private const val TITLE_UPDATE = 0x000B0000

    // Offsets in an STFS package head.
    private const val CONTENT_TYPE_OFFSET = 0x344
    private const val HEADER_SIZE_OFFSET = 0x340
    private const val TITLE_ID_OFFSET = 0x360
    private const val VOLUME_OFFSET = 0x379
    private const val VOLUME_TYPE_OFFSET = 0x3A9
    private const val DISPLAY_NAME_OFFSET = 0x411
    // How much of a package's head is read up front.
    private const val HEADER_READ = 0x971A

    val known = listOf(
        Known("8A6811EC2255FE171FAF9E4372B23B1B0581E4CA43", "Episode 11.5", R.string.dlc_about_115),
        Known("E2AFB00ED67E4B55C63F8DA33C0F8783F88E29B843", "Episode 15.5", R.string.dlc_about_155),
        Known("78E95E38A274CA2033EB0517828152A3038C11C943", "Episode Pack: Part IV", R.string.dlc_about_part4),
        Known("981ED33639F0A6275BA34BDD2E3D276C16F94A6D43", "Lost Episode 1", R.string.dlc_about_lost1),
        Known("F56F8734F04D89EAB07E9003A7F48DE046DA57B743", "Lost Episode 2", R.string.dlc_about_lost2),
    )

    class Known(val pkg: String, val name: String, @StringRes val about: Int)

    /** The package folder, exactly as the console names it. */
    fun folder(files: File): File =
        File(files, "0000000000000000/%08X/%08X".format(TITLE_ID, MARKETPLACE))

    /** A package name is 42 hex digits. */
    fun isPackageName(name: String): Boolean =
        name.length == 42 && name.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }

    /**
     * Every known add-on, whether it is there or not, then any other package
     * in the folder, sorted by name.
     */
    fun scan(files: File): List<Entry> {
        val folder = folder(files)
        fun entry(folder: File, pkg: String, name: String, @StringRes about: Int): Entry {
            val dir = File(folder, pkg)
            return when {
                dir.isDirectory -> {
                    // A folder with no files at any depth counts as EMPTY.
                    val all = dir.walkTopDown().filter(File::isFile).toList()
                    Entry(
                        pkg, name, about,
                        if (all.isEmpty()) State.EMPTY else State.INSTALLED,
                        all.sumOf { it.length() },
                    )
                }
                // A package file not yet installed.
                dir.isFile -> Entry(pkg, name, about, State.PACKAGE, dir.length())
                else -> Entry(pkg, name, about, State.MISSING, 0)
            }
        }
        val entries = known.map { k -> entry(folder, k.pkg, k.name, k.about) }
        // Other packages are matched against the known ones ignoring case, so none is listed
        // twice.
        return entries + folder.listFiles().orEmpty()
            .filter { file -> isPackageName(file.name) && known.none { it.pkg.equals(file.name, ignoreCase = true) } }
            .map { file -> entry(folder, file.name, headerName(files, file.name) ?: file.name, 0) }
            .sortedBy { it.name }
    }

    /** Texts for the reasons [readHeader] turns a head down. */
    interface Messages {
        fun otherGame(title: String): String
        fun notAddOn(type: String): String
        val titleUpdate: String
        val notPackage: String
    }

    /** The display name read from a package's head. */
    class PackageInfo(val displayName: String)

    // Hash tables are the only thing an STFS read caches. The rest is read
    // straight off the file.
    private class Stfs(private val channel: FileChannel, private val base: Long) {

        private val head = read(0, HEADER_READ)

        init {
            // Only volume type 0, STFS, is read.
            if (head.getInt(VOLUME_TYPE_OFFSET) != 0) throw IOException("not an STFS package")
            // The descriptor's first byte is its size, 0x24.
            if (head.get(VOLUME_OFFSET).toInt() and 0xFF != 0x24) {
                throw IOException("bad STFS volume descriptor")
            }
        }

        /**
         * The header size rounded up to a 4 KiB boundary, where block data begins; a header size
         * of 0x971A gives 0xA000.
         */
        private val dataStart = ((head.getInt(HEADER_SIZE_OFFSET).toLong() and 0xFFFFFFFFL) + 0xFFF) and 0xFFFL.inv()
        private val flags = head.get(VOLUME_OFFSET + 2).toInt() and 0xFF
        private val readOnly = flags and 0x01 != 0
        private val rootActive = flags and 0x02 != 0
        /**
         * A read-only package keeps one copy of each hash table, any other keeps two and a flag
         * picks the current one.
         */
        private val blocksPerHashTable = if (readOnly) 1 else 2
        /**
         * Blocks spanned by one level-0 group, its 0xAA data blocks plus their tables; 0xAB when
         * read-only.
         */
        private val step0 = blocksPerHashTable + TABLE_ENTRIES
        /**
         * Blocks spanned by one level-1 group; 0xAB * 1 + 28900 = 29073 when read-only.
         */
        private val step1 = blocksPerHashTable * 0xABL + TABLE_ENTRIES_SQUARED
        /**
         * Sixteen bits, little-endian, like the other volume and file-table numbers.
         */
        private val tableBlocks = head.get(VOLUME_OFFSET + 3).toInt() and 0xFF or
            (head.get(VOLUME_OFFSET + 4).toInt() and 0xFF shl 8)
        private val tableStart = int24le(head, VOLUME_OFFSET + 5)
        /**
         * Decides how many hash levels exist: above 0xAA blocks a level-1 table, above 28900 a
         * level-2 table.
         */
        private val totalBlocks = head.getInt(VOLUME_OFFSET + 0x1C).toLong() and 0xFFFFFFFFL
        private val hashTables = HashMap<Long, ByteArray>()

        fun entries(): List<FileEntry> {
            val list = ArrayList<FileEntry>()
            var block = tableStart
            // The table spans tableBlocks blocks linked through the hash tables, and may stop
            // early at END_OF_CHAIN.
            repeat(tableBlocks) {
                // Each table block holds 0x40 entries of 0x40 bytes.
                val data = read(blockOffset(block.toLong()), BLOCK)
                for (entry in 0 until 0x40) {
                    val at = entry * 0x40
                    // A zero first name byte ends this block's entries, not the whole table.
                    if (data.get(at).toInt() == 0) break
                    // The low six bits are the name length and bit 0x80 marks a folder.
                    val nameLength = data.get(at + 0x28).toInt() and 0xFF
                    val name = String(data.array(), at, minOf(nameLength and 0x3F, 0x28), Charsets.ISO_8859_1)
                    val parent = data.getShort(at + 0x32).toInt() and 0xFFFF
                    // A parent is an index into the entries read so far, 0xFFFF meaning the top; a
                    // parent not yet seen is rejected.
                    val folder = if (parent == 0xFFFF) "" else (list.getOrNull(parent)?.path ?: throw IOException("bad STFS file table")) + "/"
                    // A name holding a separator, or a dot entry, could write
                    // outside the package's folder.
                    if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
                        throw IOException("bad STFS entry name")
                    }
                    list.add(FileEntry(
                        folder + name,
                        nameLength and 0x80 != 0,
                        int24le(data, at + 0x2F),
                        data.getInt(at + 0x34).toLong() and 0xFFFFFFFFL,
                    ))
                }
                block = nextBlock(block.toLong())
                if (block == END_OF_CHAIN) return list
            }
            return list
        }

        /** Write an entry to the channel, the block reads collected while the
         * blocks it uses run in order. */
        fun copy(e: FileEntry, out: FileChannel, buffer: ByteBuffer, progress: Progress, doneBefore: Long): Long {
            var done = doneBefore
            var left = e.length
            var block = e.start
            var pendingOffset = -1L
            var pendingSize = 0
            fun flush() {
                if (pendingSize == 0) return
                buffer.clear()
                buffer.limit(pendingSize)
                var position = base + pendingOffset
                while (buffer.hasRemaining()) {
                    val read = channel.read(buffer, position)
                    if (read <= 0) throw IOException("the package ends early (${e.path})")
                    position += read
                }
                buffer.flip()
                while (buffer.hasRemaining()) out.write(buffer)
                done += pendingSize
                progress.done(done)
                pendingSize = 0
            }
            while (left > 0 && block != END_OF_CHAIN) {
                if (progress.cancelled) throw Stopped()
                // Only the last block may be partial: a length of 0x2800 reads 0x1000, 0x1000,
                // then 0x800.
                val size = minOf(BLOCK.toLong(), left).toInt()
                val offset = blockOffset(block.toLong())
                // Contiguous blocks merge into one read until a gap or a full buffer forces a
                // flush.
                if (pendingSize > 0 && (offset != pendingOffset + pendingSize || pendingSize + size > buffer.capacity())) flush()
                if (pendingSize == 0) pendingOffset = offset
                pendingSize += size
                left -= size
                // The chain is followed only while bytes remain, so the last block's link is never
                // read.
                if (left > 0) block = nextBlock(block.toLong())
            }
            flush()
            // The chain ran out before the entry's length was covered.
            if (left > 0) throw IOException("the package's block chain ends early (${e.path})")
            return done
        }

        fun blockOffset(block: Long): Long {
            var n = block
            var step = TABLE_ENTRIES
            for (level in 0 until 3) {
                // Adds the hash tables that sit before this block at each level; in a read-only
                // package block 5 becomes 6, at dataStart + 0x6000.
                n += (block + step) / step * blocksPerHashTable
                // A block inside the first span of this level passes no higher-level tables.
                if (block < step) break
                step *= TABLE_ENTRIES
            }
            return dataStart + (n shl 12)
        }

        private fun hashBlockNumber(block: Long, level: Int): Long = when (level) {
            // Blocks below 0xAA are covered by the table in block 0.
            0 -> if (block < TABLE_ENTRIES) {
                0L
            } else {
                val n = block / TABLE_ENTRIES * step0 + (block / TABLE_ENTRIES_SQUARED + 1) * blocksPerHashTable
                if (block >= TABLE_ENTRIES_SQUARED) n + blocksPerHashTable else n
            }
            1 -> if (block < TABLE_ENTRIES_SQUARED) step0 else block / TABLE_ENTRIES_SQUARED * step1 + blocksPerHashTable
            else -> step1
        }

        private fun hashBlockOffset(block: Long, level: Int): Long =
            dataStart + (hashBlockNumber(block, level) shl 12)

        /**
         * Byte 0x14 of a 0x18-byte record; bit 0x40 says the second copy, 0x1000 further on, is
         * the current one.
         */
        private fun activeIndex(table: ByteArray, record: Long) =
            table[(record * 0x18 + 0x14).toInt()].toInt() and 0x40 != 0

        /** The block after [block] in its chain, from the hash table covering it. */
        fun nextBlock(block: Long): Int {
            // The top table's current copy comes from the volume flags; lower levels are chosen by
            // the level above.
            var table = if (rootActive) BLOCK.toLong() else 0L
            val offset = hashBlockOffset(block, 0)
            // Tables are cached by offset, so the copy is picked only on first read and each table
            // is read once.
            val hashes = hashTables.getOrPut(offset) {
                if (readOnly) table = 0
                else if (totalBlocks > TABLE_ENTRIES) {
                    val offset1 = hashBlockOffset(block, 1)
                    val hashes1 = hashTables.getOrPut(offset1) {
                        if (totalBlocks > TABLE_ENTRIES_SQUARED) {
                            val offset2 = hashBlockOffset(block, 2)
                            val hashes2 = hashTables.getOrPut(offset2) { read(offset2 + table, BLOCK).array() }
                            table = if (activeIndex(hashes2, block / TABLE_ENTRIES_SQUARED % TABLE_ENTRIES)) BLOCK.toLong() else 0L
                        }
                        read(offset1 + table, BLOCK).array()
                    }
                    table = if (activeIndex(hashes1, block / TABLE_ENTRIES % TABLE_ENTRIES)) BLOCK.toLong() else 0L
                }
                read(offset + table, BLOCK).array()
            }
            // The next block is a 24-bit big-endian number at 0x15 of the block's record; block
            // 171 reads from byte 0x2D.
            val entry = (block % TABLE_ENTRIES * 0x18 + 0x15).toInt()
            return (hashes[entry].toInt() and 0xFF shl 16) or
                (hashes[entry + 1].toInt() and 0xFF shl 8) or
                (hashes[entry + 2].toInt() and 0xFF)
        }

        private fun read(offset: Long, size: Int): ByteBuffer {
            val buffer = ByteBuffer.allocate(size)
            var position = base + offset
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer, position)
                if (read <= 0) throw IOException("the package ends early")
                position += read
            }
            buffer.flip()
            buffer.order(ByteOrder.BIG_ENDIAN)
            return buffer
        }
    }

    // Three bytes, little-endian, at the given index.
    private fun int24le(buffer: ByteBuffer, at: Int) =
        (buffer.get(at).toInt() and 0xFF) or
            (buffer.get(at + 1).toInt() and 0xFF shl 8) or
            (buffer.get(at + 2).toInt() and 0xFF shl 16)

    /** The folder of the header files written next to installed packages. */
    private fun headers(files: File) =
        File(files, "0000000000000000/%08X/Headers/%08X".format(TITLE_ID, MARKETPLACE))

    private fun header(files: File, pkg: String) = File(headers(files), "$pkg.header")

    /** Only the head of a package is read, enough to name it. */
    fun head(channel: FileChannel, base: Long = 0): ByteArray {
        // Never more than the file holds past base; a short file gives a short array that
        // readHeader turns down.
        val buffer = ByteBuffer.allocate(minOf(HEADER_READ.toLong(), channel.size() - base).toInt().coerceAtLeast(0))
        var position = base
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position)
            if (read <= 0) break
            position += read
        }
        // Only the bytes actually read.
        return buffer.array().copyOf(buffer.position())
    }

    /**
     * Entry names of a zip, read from its central directory straight off the
     * channel; empty when it cannot be read.
     */
    fun zipNames(channel: FileChannel): List<String> = runCatching {
        val size = channel.size()
        val chunk = minOf(size, 22L + 0xFFFF).toInt()
        var buffer = readAt(channel, size - chunk, chunk)
        // The record sits at its end but a comment can follow it, so scan back.
        var eocd = -1
        // The record is at least 22 bytes and a comment is at most 0xFFFF, so this span always
        // holds it.
        for (pos in chunk - 22 downTo 0) if (buffer.getInt(pos) == 0x06054B50) { eocd = pos; break }
        if (eocd < 0) return@runCatching emptyList<String>()
        var count = buffer.getShort(eocd + 10).toLong() and 0xFFFF
        var dirSize = buffer.getInt(eocd + 12).toLong() and 0xFFFFFFFF
        var dirOffset = buffer.getInt(eocd + 16).toLong() and 0xFFFFFFFF
        // ZIP64 end of central directory, when the classic record's fields overflow.
        if ((dirOffset == 0xFFFFFFFF || count == 0xFFFFL) && eocd >= 20 && buffer.getInt(eocd - 20) == 0x07064B50) {
            val at = buffer.getLong(eocd - 12)
            buffer = readAt(channel, at, 56)
            if (buffer.getInt(0) == 0x06064B50) {
                count = buffer.getLong(32)
                dirSize = buffer.getLong(40)
                dirOffset = buffer.getLong(48)
            }
        }
        // A directory over 64 MiB or past the file's end gives no names.
        if (dirSize <= 0 || dirSize > (64 shl 20) || dirOffset + dirSize > size) return@runCatching emptyList<String>()
        buffer = readAt(channel, dirOffset, dirSize.toInt())
        val names = ArrayList<String>()
        var p = 0
        // Each central header has 46 fixed bytes, then its name.
        while (names.size < count && p + 46 <= buffer.limit() && buffer.getInt(p) == 0x02014B50) {
            val nameLength = buffer.getShort(p + 28).toInt() and 0xFFFF
            val extraLength = buffer.getShort(p + 30).toInt() and 0xFFFF
            val commentLength = buffer.getShort(p + 32).toInt() and 0xFFFF
            if (p + 46 + nameLength > buffer.limit()) break
            val bytes = ByteArray(nameLength)
            buffer.position(p + 46)
            buffer.get(bytes)
            names.add(String(bytes, Charsets.UTF_8))
            // The extra field and comment follow the name and are skipped.
            p += 46 + nameLength + extraLength + commentLength
        }
        names
    }.getOrDefault(emptyList())

    private fun readAt(channel: FileChannel, position: Long, size: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        var at = position
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, at)
            if (read <= 0) break
            at += read
        }
        buffer.flip()
        return buffer
    }

    /**
     * The names of installed add-ons that match a candidate, by its package
     * name or, when it has one, by its display name.
     */
    fun alreadyAdded(files: File, candidates: List<Pair<String, String?>>): List<String> {
        val present = scan(files).filter { it.state == State.INSTALLED }
        // Keeps the first-seen order and lists each add-on once.
        val names = LinkedHashSet<String>()
        for ((pkg, name) in candidates) {
            val found = present.firstOrNull { entry ->
                entry.pkg.equals(pkg, ignoreCase = true) || (name != null && entry.name == name)
            } ?: continue
            names.add(found.name)
        }
        return names.toList()
    }

    private fun be32(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF shl 24) or (b[at + 1].toInt() and 0xFF shl 16) or
            (b[at + 2].toInt() and 0xFF shl 8) or (b[at + 3].toInt() and 0xFF)

    /** Checks a package's head and reads its display name. */
    fun readHeader(head: ByteArray, messages: Messages): PackageInfo {
        // Every offset read below lies inside HEADER_READ bytes.
        if (head.size < HEADER_READ) throw NotAPackage(messages.notPackage)
        // The three STFS package magics.
        val magic = String(head, 0, 4, Charsets.ISO_8859_1)
        if (magic != "LIVE" && magic != "PIRS" && magic != "CON ") {
            throw NotAPackage(messages.notPackage)
        }
        val title = be32(head, TITLE_ID_OFFSET)
        if (title != TITLE_ID) throw NotAPackage(messages.otherGame("%08X".format(title)))
        val type = be32(head, CONTENT_TYPE_OFFSET)
        if (type != MARKETPLACE) {
            throw NotAPackage(if (type == TITLE_UPDATE) messages.titleUpdate else messages.notAddOn("%08X".format(type)))
        }
        val name = buildString {
            var p = DISPLAY_NAME_OFFSET
            // UTF-16BE, up to 0x80 characters in 0x100 bytes, ending at the first zero.
            while (p + 1 < DISPLAY_NAME_OFFSET + 0x100) {
                val c = (head[p].toInt() and 0xFF shl 8) or (head[p + 1].toInt() and 0xFF)
                if (c == 0) break
                append(c.toChar())
                p += 2
            }
        }
        return PackageInfo(name)
    }

    /** The display name stored in a package's header file, or null. */
    private fun headerName(files: File, pkg: String): String? = runCatching {
        val head = header(files, pkg).readBytes()
        buildString {
            // Reads the name as writeHeader stores it; a missing or short file gives null.
            var p = 8
            while (p + 1 < 8 + 0x100) {
                val c = (head[p].toInt() and 0xFF shl 8) or (head[p + 1].toInt() and 0xFF)
                if (c == 0) break
                append(c.toChar())
                p += 2
            }
        }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * Writes the header file of an installed package: the display name from
     * byte 8, the package name from byte 0x108 and the title id.
     */
    private fun writeHeader(files: File, pkg: String, displayName: String) {
        val head = ByteBuffer.allocate(0x14C).order(ByteOrder.BIG_ENDIAN)
        head.putInt(0, 1)
        head.putInt(4, 2)
        // 0x7F characters fill at most 0xFE bytes, so a zero still ends the name inside its 0x100
        // bytes.
        val name = displayName.take(0x7F).toCharArray()
        for (i in name.indices) head.putChar(8 + i * 2, name[i])
        val pkgName = pkg.toByteArray(Charsets.US_ASCII)
        // At most 0x2A bytes, the length of a package name.
        for (i in pkgName.indices) if (i < 0x2A) head.put(0x108 + i, pkgName[i])
        head.putLong(0x138, 0)
        head.putInt(0x140, TITLE_ID)
        head.putInt(0x148, -1)
        val file = header(files, pkg)
        file.parentFile?.mkdirs()
        file.writeBytes(head.array())
    }

    /**
     * Install the package under its own id. Its files are written to a partial
     * folder that replaces the package's folder only once every file is
     * complete; a package that fails leaves no folder behind. The header file
     * is written last.
     */
    fun install(files: File, pkg: String, channel: FileChannel, info: PackageInfo, progress: Progress) {
        val folder = folder(files).apply { mkdirs() }
        val partial = File(folder, "$pkg.partial")
        // Whatever an earlier attempt left behind is cleared first.
        partial.deleteRecursively()
        val stfs = Stfs(channel, 0)
        val entries = stfs.entries()
        // Progress counts file bytes only, not folders.
        progress.total(entries.filter { !it.directory }.sumOf { it.length })
        // One buffer reused for every file.
        val buffer = ByteBuffer.allocateDirect(CHUNK)
        var done = 0L
        try {
            for (e in entries) {
                val target = File(partial, e.path)
                if (e.directory) { target.mkdirs(); continue }
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { done = stfs.copy(e, it.channel, buffer, progress, done) }
            }
        } catch (e: Exception) {
            // Failing part way leaves no folder behind, so a retry starts clean.
            partial.deleteRecursively()
            throw e
        }
        val target = File(folder, pkg)
        // The new folder replaces any earlier install or the package file of the same name.
        if (target.isDirectory) target.deleteRecursively() else target.delete()
        if (!partial.renameTo(target)) {
            partial.deleteRecursively()
            throw IOException("can't rename ${partial.name}")
        }
        // Written last, so latestInstall only counts a package whose folder is in place.
        writeHeader(files, pkg, info.displayName)
    }

    private const val END_OF_CHAIN = 0xFFFFFF
    private const val BLOCK = 0x1000
    /**
     * 2048 blocks, 8 MiB, the most copy() reads at once.
     */
    private const val CHUNK = 0x800 * BLOCK
    private const val TABLE_ENTRIES = 0xAAL
    /**
     * 0xAA * 0xAA = 28900.
     */
    private const val TABLE_ENTRIES_SQUARED = TABLE_ENTRIES * TABLE_ENTRIES

    /** one file's place inside the package */
    private class FileEntry(val path: String, val directory: Boolean, val start: Int, val length: Long)

    enum class State { MISSING, PACKAGE, INSTALLED, EMPTY }

    /** An add-on, where it stands, and the bytes it takes. */
    class Entry(
        val pkg: String,
        val name: String,
        @field:StringRes @param:StringRes val about: Int,
        val state: State,
        val bytes: Long,
    )

    /** When the newest header whose package folder exists was written, or 0. */
    fun latestInstall(files: File): Long = headers(files).listFiles().orEmpty()
        .filter { it.name.endsWith(".header") && File(folder(files), it.name.removeSuffix(".header")).isDirectory }
        .map { it.lastModified() }.maxOrNull() ?: 0L

    @Suppress("unused")
    fun remove(files: File, pkg: String): Boolean {
        val target = File(folder(files), pkg)
        // A package that is already gone counts as removed.
        val deleted = if (target.isDirectory) target.deleteRecursively() else !target.exists() || target.delete()
        header(files, pkg).delete()
        return deleted
    }

    interface Progress {
        fun done(bytes: Long)
        val cancelled: Boolean
        fun total(bytes: Long)
    }

    class NotAPackage(message: String) : IOException(message)
    class Stopped : IOException("stopped")
}
