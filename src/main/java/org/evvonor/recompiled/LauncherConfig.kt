package org.evvonor.recompiled

import java.io.File

/**
 * The launcher's settings, `key=value` lines in launcher.cfg. Blank lines and `#` comments are
 * skipped; a missing file is an empty config.
 */
class LauncherConfig private constructor(private val file: File) {
    private val entries = LinkedHashMap<String, String>()

    operator fun get(key: String): String? = entries[key]

    operator fun set(key: String, value: String) {
        entries[key] = value
    }

    fun remove(key: String) {
        entries.remove(key)
    }

    /** The value as a number, or [default] when it is missing or not a number. */
    fun int(key: String, default: Int): Int = entries[key]?.toIntOrNull() ?: default

    /** The value as `true` or `false`, or [default] when it is missing or neither. */
    fun bool(key: String, default: Boolean): Boolean = entries[key]?.toBooleanStrictOrNull() ?: default

    /** Writes the entries back to the file they came from. */
    fun save() {
        file.parentFile?.mkdirs()
        file.writeText(entries.entries.joinToString("") { "${it.key}=${it.value}\n" })
    }

    companion object {
        fun load(file: File) = LauncherConfig(file).apply {
            if (file.isFile) file.forEachLine { raw ->
                val line = raw.trim()
                // The key ends at the first '=', so a value may hold more of them.
                if (line.isNotEmpty() && !line.startsWith("#") && '=' in line)
                    entries[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
            }
        }
    }
}
