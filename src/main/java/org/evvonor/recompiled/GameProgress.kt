package org.evvonor.recompiled

import java.io.File
import java.util.Locale

/**
 * Читает прогресс из файлов сохранения и сюжет из BCGame/CookedXbox360/Coalesced_<LANG>.bin.
 *
 * Файл сохранения после 8-байтного заголовка содержит список тегов свойств
 * (имя, тип, размер, индекс), числа записаны в big-endian.
 *
 * Coalesced.bin: big-endian счётчики файлов, секций и пар ключ-значение; строки с длиной,
 * положительная длина — однобайтовая строка, отрицательная — UTF-16LE.
 */
object GameProgress {

    const val DIFFICULTIES = 3
    const val EASY = 0
    const val NORMAL = 1
    const val HARD = 2

    /** Каталог с переводом для языка; если в нём нет файла (или null), берётся файл из каталога игры. */
    var translations: ((language: Int) -> File?)? = null

    class StoryRecord(val id: Int, val clearFlag: Int, /** Таблица рангов сложностей, пустая строка = не пройдено */ val rank: Array<String>) {
        val reached get() = clearFlag != 0
        /**
         * A story counts as cleared if bit 4 of the flag is set or any difficulty has a rank.
         */
        val cleared get() = (clearFlag and 4) != 0 || rank.any { it.isNotEmpty() }
    }

    class Summary(val stories: List<StoryRecord>, val difficulty: Int, val battlePoints: Int, val enemiesDefeated: Int)

    class Episode(val id: Int, val part: Int, val number: String, val title: String)

    private class Coalesced(val chapters: Map<String, Map<String, String>>, val titles: Map<String, String>)

    // --- Чтение тегов свойств ---

    private class Reader(val d: ByteArray, var end: Int, var pos: Int) {
        var ok = true

        fun u32(): Int {
            if (pos + 4 > end) { ok = false; return 0 }
            val v = ((d[pos].toInt() and 0xFF) shl 24) or ((d[pos + 1].toInt() and 0xFF) shl 16) or
                ((d[pos + 2].toInt() and 0xFF) shl 8) or (d[pos + 3].toInt() and 0xFF)
            pos += 4
            return v
        }

        fun string(): String {
            val n = u32()
            if (!ok || n <= 0 || n > 1024 || pos + n > end) { ok = false; return "" }
            // The stored length includes the trailing zero byte, so "None" is stored with length 5
            // and 4 bytes are kept.
            val s = String(d, pos, n - 1, Charsets.ISO_8859_1) // нулевой терминатор
            pos += n
            return s
        }
    }

    private class Prop(val name: String, val type: String, val index: Int) {
        var int = 0
        var tag = ""       // имя перечисления или структуры
        var nameValue = "" // значение FName (ByteProperty)
        val items = ArrayList<List<Prop>>() // ArrayProperty
        var fields: List<Prop> = emptyList() // StructProperty
    }

    /** Тег свойства, или null, если список закончился (Name = "None") или парсинг упал. */
    private fun readProp(r: Reader, end: Int, depth: Int): Prop? {
        val name = r.string()
        if (!r.ok || name == "None") return null
        val type = r.string()
        val size = r.u32()
        val p = Prop(name, type, r.u32())
        if (!r.ok) return null

        // ByteProperty values are read as two strings right here, so the declared size is not used
        // to skip them.
        if (type == "ByteProperty") {
            p.tag = r.string()
            p.nameValue = r.string()
            return if (r.ok) p else null
        }
        if (type == "StructProperty") p.tag = r.string()

        // данные свойства читаются отдельным ридером, ограниченным их размером,
        // после чего основной ридер переходит сразу к концу данных
        if (size < 0 || size > end - minOf(end, r.pos)) { r.ok = false; return null }

        val stop = r.pos + size
        val body = Reader(r.d, stop, r.pos)
        when (type) {
            "IntProperty", "BoolProperty" -> p.int = body.u32()
            "StructProperty" -> if (depth < 8) p.fields = readProps(body, stop, depth + 1)
            // массивы из 4-байтных элементов (размер = 4 + 4 * n) не разбираются
            "ArrayProperty" -> if (depth < 8) {
                val count = body.u32()
                // An array whose size equals 4 + 4 * count holds plain 4-byte values and is left
                // unparsed; for example, count 3 with size 16 leaves items empty.
                if (size != 4 + count * 4) for (i in 0 until count) {
                    if (!body.ok) break
                    p.items.add(readProps(body, stop, depth + 1))
                }
            }
        }
        // The outer reader always jumps to the end of the declared data, however much the body
        // reader used, so a bad nested value cannot shift the tags that follow.
        r.pos = stop
        return p
    }

    private fun readProps(r: Reader, end: Int, depth: Int): List<Prop> {
        val result = ArrayList<Prop>()
        while (r.ok && r.pos < end) {
            result.add(readProp(r, end, depth) ?: break)
        }
        return result
    }

    private fun find(props: List<Prop>, name: String, index: Int = 0) =
        props.firstOrNull { it.name == name && it.index == index }

    private fun intOf(props: List<Prop>, name: String, index: Int = 0) = find(props, name, index)?.int ?: 0
    /** Часть значения ByteProperty после последнего '_', "" для None. */
    private fun rankOf(p: Prop?) = p?.nameValue?.substringAfterLast('_')?.takeIf { it != "None" } ?: ""

    /** Summary из содержимого файла сохранения, или null, если не распознан. */
    fun readSave(file: File): Summary? = try {
        readSave(file.readBytes())
    } catch (_: Exception) {
        null
    }

    fun readSave(d: ByteArray): Summary? {
        // The property list starts after the 8-byte header.
        if (d.size < 16) return null
        val props = readProps(Reader(d, d.size, 8), d.size, 0)

        val records = find(props, "StoryClearFlgs")?.items?.map { entry ->
            val ranks = find(entry, "ResultInfo")
            StoryRecord(
                intOf(entry, "Id"),
                intOf(entry, "ClearFlg"),
                Array(3) { i -> ranks?.items?.getOrNull(i)?.let { rankOf(find(it, "TotalRank")) } ?: "" },
            )
        } ?: return null

        val difficulty = find(props, "SystemParam")?.fields?.let { find(it, "GameDifficulty") }?.nameValue?.let {
            when {
                it.endsWith("_Easy") -> EASY
                it.endsWith("_Normal") -> NORMAL
                it.endsWith("_Hard") -> HARD
                else -> -1
            }
        } ?: -1

        return Summary(
            records,
            difficulty,
            intOf(props, "SumBattlePoint"),
            intOf(props, "KillEnemyNum", 0) + intOf(props, "KillEnemyNum", 1),
        )
    }

    /** Summary первого по имени файла в папке, который удалось разобрать, или null. */
    fun readSaveFolder(folder: File): Summary? =
        folder.listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }.firstNotNullOfOrNull { readSave(it) }

    // --- Переводы (Coalesced_<LANG>.bin) ---

    private fun languageCode(language: Int) = when (language) {
        // Unlisted language numbers use INT, and both 5 and Brazilian Portuguese map to ESN.
        2 -> "JPN"; 3 -> "DEU"; 4 -> "FRA"; 5 -> "ESN"; 6 -> "ITA"; AppFolders.LANGUAGE_PT_BR -> "ESN"; else -> "INT"
    }

    /** Разбирает Coalesced_<LANG>.bin: секции BCUIDataProvider_ChapterInfo из bcgame.ini и секции Title
     * из остальных файлов bcgame.*; null, если разбор не удался или глав нет.
    */
    private fun parseCoalesced(d: ByteArray): Coalesced? {
        var p = 0
        var ok = true
        fun u32(): Int { if (p + 4 > d.size) { ok = false; return 0 }
            val v = ((d[p].toInt() and 0xFF) shl 24) or ((d[p + 1].toInt() and 0xFF) shl 16) or
                ((d[p + 2].toInt() and 0xFF) shl 8) or (d[p + 3].toInt() and 0xFF)
            p += 4; return v }
        fun str(): String { val n = u32(); if (!ok || n == 0) return ""
            if (n > 0) { if (n > d.size - p) { ok = false; return "" }
                val s = String(d, p, n, Charsets.ISO_8859_1); p += n; return s.trimEnd('\u0000') } // однобайтовая строка, latin1 передаёт любой байт 1:1
            // A negative length counts UTF-16 characters, so -5 means 10 bytes. The value is
            // widened to Long before negating so that Int.MIN_VALUE cannot overflow.
            val bytes = -n.toLong() * 2; if (bytes > d.size - p) { ok = false; return "" }
            val s = String(d, p, bytes.toInt(), Charsets.UTF_16LE); p += bytes.toInt(); return s.trimEnd('\u0000') } // UTF-16LE, -n символов
        val sections = HashMap<String, HashMap<String, String>>()
        val titles = HashMap<String, String>()
        val files = u32()
        for (i in 0 until files) {
            if (!ok) break
            val filePath = str().lowercase()
            val isBcgame = filePath.endsWith("bcgame.ini") // ключи главы
            // Title keys come from bcgame.* files other than bcgame.ini, and files containing
            // _defaultfont are skipped.
            val isBcText = !filePath.contains("_defaultfont") && filePath.contains("\\bcgame.") && !isBcgame // ключи с названиями
            val sectionsSize = u32()
            for (j in 0 until sectionsSize) {
                if (!ok) break
                val sectionName = str()
                // Every section whose name contains this marker becomes one chapter.
                val isChapters = isBcgame && sectionName.contains("BCUIDataProvider_ChapterInfo")
                val isTitles = isBcText && sectionName == "Title"
                val size = u32()
                for (k in 0 until size) {
                    if (!ok) break
                    val key = str(); val value = str()
                    if (isChapters) sections.getOrPut(sectionName) { HashMap() }[key] = value
                    if (isTitles) titles[key] = value
                }
            }
        }
        if (!ok || sections.isEmpty()) return null
        return Coalesced(sections, titles)
    }

    private val cache = HashMap<String, Coalesced?>()

    private fun coalesced(game: File, language: Int): Coalesced? {
        val path = "BCGame/CookedXbox360/Coalesced_${languageCode(language)}.bin"
        // The translation directory is used only if the file actually exists there.
        val file = translations?.invoke(language)?.let { File(it, path) }?.takeIf { it.isFile }
            ?: File(game, path)
        val cooked =
            synchronized(cache) {
                // The key includes the language because languages 1 and 12 both read
                // Coalesced_INT.bin, but only 12 re-decodes the titles.
                cache.getOrPut("$language:${file.path}") {
                    // getOrPut treats a stored null as missing, so a file that failed to parse is
                    // read again on the next call.
                    try {
                        parseCoalesced(file.readBytes())
                            ?.let { c -> // для языка 12 названия перекодируются через RussianText
                                if (language == AppFolders.LANGUAGE_RU) Coalesced(
                                    c.chapters,
                                    c.titles.mapValues { (_, v) ->
                                        RussianText.decode(v)
                                    },
                                )
                                else c
                            }
                    } catch (_: Exception) {
                        null
                    }
                }
            }

        // если файл не прочитан, используется язык 1
        return cooked ?: if (language != 1) coalesced(game, 1) else null
    }

    /** Список эпизодов с названиями на выбранном языке, без DLC. */
    fun episodes(game: File, language: Int): List<Episode> {
        val c = coalesced(game, language) ?: return emptyList()
        // Only the exact value "TRUE" excludes a chapter.
        return c.chapters.values.filter { it["bDLC"] != "TRUE" }.map {
            val id = it["Id"]?.trim()?.toIntOrNull() ?: 0
            val part = it["ChapterNo"]?.trim()?.toIntOrNull() ?: 0
            Episode(id, part, it["StoryNo"].orEmpty(), title(game, language, id))
        }.sortedBy { it.id }
    }

    /** Название главы id (ключ "S%03d") на заданном языке, или "". */
    fun title(game: File, language: Int, id: Int): String =
        coalesced(game, language)?.titles?.get("S%03d".format(Locale.ROOT, id)) ?: ""
}
