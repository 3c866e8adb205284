package org.evvonor.recompiled

import java.io.File

/**
 * The game's achievements, read from the cached table with the user's
 * unlock state merged in from the profiles' unlock files.
 */
object Achievements {

    /** Where the achievement table, its PNG icons and the language tag
     * they were built for are cached. */
    fun cacheDir(files: File) = File(files, "cache/achievements")

    // The unlock file of every profile directory (named by 16 hex digits),
    // or, when there's none, the one directly under the data folder.
    private fun unlockFiles(files: File): List<File> {
        val parents = (files.listFiles { f -> f.isDirectory && f.name.length == 16 &&
            f.name.all { it in "0123456789abcdefABCDEF" } } ?: emptyArray())
            .map { File(it, "achievements/43430817.toml") }.filter { it.isFile }
        if (parents.isNotEmpty()) return parents
        return listOf(File(files, "achievements/43430817.toml")).filter { it.isFile }
    }

    /** The language the cache was built for (0 when there's no cache or no tag). */
    fun cachedLanguage(files: File): Int {
        val dir = cacheDir(files)
        if (!File(dir, "achievements.tsv").isFile) return 0
        return try {
            File(dir, "language").readText().trim().toInt()
        } catch (_: Exception) { 0 } // no or unreadable tag
    }

    class Achievement(
        val id: Int,
        val gamerscore: Int,
        val name: String,
        val description: String,
        /** The text shown while locked; the description when the table
         * has none. */
        val lockedDescription: String,
        val icon: File,
    ) {
        /** The unlock time as a FILETIME: 0 means locked, 1 unlocked at an
         * unknown time. */
        var unlockedFiletime: Long = 0
        val unlocked: Boolean get() = unlockedFiletime != 0L
        // FILETIME (100 ns ticks since 1601) to Unix milliseconds.
        val unlockedMillis: Long? get() =
            if (unlockedFiletime > 1) unlockedFiletime / 10000 - 11644473600000L
            else null
    }

    /** The game's achievements with the user's unlock state, sorted by
     * unlock time, latest first. Empty when there's no cached table. */
    fun load(files: File, unlocks: File? = null): List<Achievement> {
        val dir = cacheDir(files)
        val lines = try {
            File(dir, "achievements.tsv").readLines()
        } catch (_: Exception) { return emptyList() }
        if (lines.isEmpty()) return emptyList()
        // Columns are looked up by their header name.
        val header = lines[0].split('\t')
        fun col(name: String) = header.indexOf(name) // -1 when absent
        val iId = col("id")
        val iGs = col("gamerscore")
        val iName = col("name")
        val iDesc = col("description")
        val iLocked = col("locked_description")
        val list = lines.drop(1).mapNotNull { line ->
            val f = line.split('\t')
            fun at(i: Int) = if (i in f.indices) f[i] else "" // -1-safe
            val id = at(iId).toIntOrNull() ?: 0
            if (id == 0) null else Achievement(
                id, at(iGs).toIntOrNull() ?: 0,
                at(iName), at(iDesc),
                // "<...>" markers and empties fall back to the description.
                at(iLocked).takeIf { it.isNotEmpty() && !it.startsWith("<") }
                    ?: at(iDesc),
                File(dir, "$id.png"))
        }
        // Unlocks from every file count; the earliest known time wins.
        val sources = unlocks?.let { listOf(it).filter(File::isFile) }
            ?: unlockFiles(files)
        sources.forEach { file ->
            // An unreadable file only loses its own unlocks.
            try {
                var current: Achievement? = null
                file.forEachLine { raw ->
                    val line = raw.trim()
                    Regex("""^\[unlocked\.(\d+)]""").find(line)?.let {
                        current = list.find { a -> a.id == it.groupValues[1].toInt() }
                        if (current?.unlockedFiletime == 0L) current!!.unlockedFiletime = 1
                    } ?: Regex("""^filetime\s*=\s*(\d+)""").find(line)?.let {
                        val filetime = it.groupValues[1].toLongOrNull() ?: 0
                        current?.let { a ->
                            if (filetime > 1 && (a.unlockedFiletime <= 1 || filetime < a.unlockedFiletime))
                                a.unlockedFiletime = filetime
                        }
                    }
                }
            } catch (_: Exception) { }
        }
        return list.sortedByDescending { it.unlockedFiletime }
    }

}
