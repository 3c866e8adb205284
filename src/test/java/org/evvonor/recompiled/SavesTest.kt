/*
 * Builds saves and Coalesced files byte by byte with Bytes, in the property layout that
 * GameProgress reads, then drives the Save slots, Episodes and Achievements screens. A save is
 * eight leading bytes, then a property list closed by a "None" name. Each property is its name and
 * type strings, a 4-byte body size, a 4-byte index, an optional tag string and the body. The slot
 * test checks imports, switching, duplicate imports and deletion. The achievements test writes a
 * cached table and two profiles to check how they merge and sort.
 */
package org.evvonor.recompiled

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavesTest {
    /**
     * Writes s.length + 1 as a 4-byte field, then the text, then one 0 byte, so "None" is written
     * as 5, N, o, n, e, 0.
     */
    private fun Bytes.str(s: String) = be(s.length + 1L, 4).text(s).le(0, 1)

    /**
     * The size field counts only body; the tag string sits between the index and the body and is
     * not counted in it.
     */
    private fun prop(name: String, type: String, body: ByteArray, index: Int = 0, tag: String? = null) =
        Bytes().str(name).str(type).be(body.size.toLong(), 4).be(index.toLong(), 4).apply { tag?.let { str(it) } }.raw(body).array()

    private fun int(name: String, value: Int, index: Int = 0) = prop(name, "IntProperty", Bytes().be(value.toLong(), 4).array(), index)

    /**
     * Its counted body is empty: the tag is the enum name before the first '_' ("EDifficulty_Hard"
     * gives "EDifficulty"), and the full value string follows after the property.
     */
    private fun byte(name: String, value: String) = prop(name, "ByteProperty", ByteArray(0), tag = value.substringBefore('_'))
        .let { Bytes().raw(it).str(value).array() }

    /**
     * A property list ends with a property named "None", which has no type or body.
     */
    private fun props(vararg p: ByteArray) = Bytes().apply { p.forEach { raw(it) } }.str("None").array()

    /**
     * The body is an item count followed by the items, so its size covers both.
     */
    private fun array(name: String, vararg items: ByteArray) =
        prop(name, "ArrayProperty", Bytes().be(items.size.toLong(), 4).apply { items.forEach { raw(it) } }.array())

    /**
     * Each rank becomes a struct holding one TotalRank byte property, so "None" is written as
     * "ERank_None"; readSave turns that into "".
     */
    private fun ranks(vararg rank: String) = array("ResultInfo", *rank.map { props(byte("TotalRank", "ERank_$it")) }.toTypedArray())

    /** A save: episode 1 cleared with ranks, episode 2 reached, on Hard, with points and kills. */
    private val save = Bytes().raw(ByteArray(8)).raw(props(
        array("StoryClearFlgs", props(int("Id", 1), int("ClearFlg", 4), ranks("S", "A", "None")),
            props(int("Id", 2), int("ClearFlg", 1), ranks("None", "None", "None"))),
        prop("SystemParam", "StructProperty", props(byte("GameDifficulty", "EDifficulty_Hard")), tag = "SystemParam"),
        int("SumBattlePoint", 12345), int("KillEnemyNum", 100), int("KillEnemyNum", 23, index = 1),
    )).array()

    /** A Coalesced file: two chapters and a DLC one in bcgame.ini, their titles in a bcgame text file. */
    private fun coalesced(first: String, second: String): ByteArray {
        // The count 2 matches the two file entries below, each a path string, a section count,
        // then its sections.
        val b = Bytes().be(2, 4)
        // A section is its name, a pair count, then key and value strings in turn.
        fun section(name: String, vararg pairs: Pair<String, String>) {
            b.str(name).be(pairs.size.toLong(), 4)
            for ((k, v) in pairs) b.str(k).str(v)
        }
        // Section B comes before A, yet episodes() must still list episode 1 first; the DLC
        // section has no ChapterNo and is left out of the list.
        b.str("..\\BCGame\\Config\\BCGame.ini").be(3, 4)
        section("BCUIDataProvider_ChapterInfo_B", "Id" to "2", "ChapterNo" to "1", "StoryNo" to "2")
        section("BCUIDataProvider_ChapterInfo_A", "Id" to "1", "ChapterNo" to "1", "StoryNo" to "1")
        section("BCUIDataProvider_ChapterInfo_DLC", "Id" to "30", "StoryNo" to "11.5", "bDLC" to "TRUE")
        b.str("..\\BCGame\\Localization\\INT\\BCGame.int").be(1, 4)
        // S001 and S002 give the titles the test then expects for episodes 1 and 2.
        section("Title", "S001" to first, "S002" to second)
        return b.array()
    }

    /**
     * The picker answer carries the file's Uri, and its file name becomes the slot's source.
     */
    private fun LauncherActivity.import(bytes: ByteArray, name: String) {
        tap("Import save")
        answer(Intent().setData(Uri.fromFile(File(cacheDir, name).apply { writeBytes(bytes) })))
    }

    @Test
    fun importedSavesBecomeSlotsThatSwitchBothWays() {
        val launcher = launch()
        val files = AppFolders(launcher).defaultFiles
        val first = "first save".toByteArray()
        val second = "second save".toByteArray()
        launcher.tap("Save slots")
        launcher.import(first, "one.dat")
        launcher.import(second, "two.dat")
        assertTrue(launcher.shows(launcher.getString(R.string.saves_added)))
        // One listed slot has no save file: the list holds three entries while only the two
        // imports pass this filter.
        val slots = SaveSlots.list(files).filter { it.save.isFile }
        assertEquals(listOf("one.dat", "two.dat"), slots.sortedBy { it.number }.map { it.source })
        // The latest import becomes active and its bytes are copied to the save file.
        assertEquals("two.dat", slots.single { it.active }.source)
        assertArrayEquals(second, SaveSlots.saveFileIn(files).readBytes())

        // The imports hold slots 2 and 3; tapping a slot copies its bytes into the save file.
        launcher.tap("Slot 2")
        assertArrayEquals(first, SaveSlots.saveFileIn(files).readBytes())
        launcher.tap("Slot 3")
        assertArrayEquals(second, SaveSlots.saveFileIn(files).readBytes())

        // Importing bytes equal to an existing slot adds no slot (still 3) but activates the
        // match, so the save file again holds the first save.
        launcher.import(first, "again.dat")
        assertTrue(launcher.shows(launcher.getString(R.string.saves_same)))
        assertEquals(3, SaveSlots.list(files).size)
        assertArrayEquals(first, SaveSlots.saveFileIn(files).readBytes())

        // Long-tapping the active slot only shows a message; long-tapping another asks for
        // confirmation and then removes it.
        launcher.longTap("Slot 2 (active)")
        assertTrue(launcher.shows(launcher.getString(R.string.saves_active_kept)))
        launcher.longTap("Slot 3")
        confirm()
        assertEquals(2, SaveSlots.list(files).size)
    }

    @Test
    fun episodesShowTheSaveAndTheirTitles() {
        // readSave works on the bytes alone: the two KillEnemyNum entries, index 0 and 1, add to
        // 100 + 23 = 123, and the rank "None" reads as "".
        val summary = GameProgress.readSave(save)!!
        assertEquals(GameProgress.HARD, summary.difficulty)
        assertEquals(12345, summary.battlePoints)
        assertEquals(123, summary.enemiesDefeated)
        assertEquals(listOf("S", "A", ""), summary.stories[0].rank.toList())

        val launcher = launch()
        val folders = AppFolders(launcher)
        SaveSlots.saveFileIn(folders.defaultFiles).apply { parentFile!!.mkdirs() }.writeBytes(save)
        File(folders.defaultGame, "BCGame/CookedXbox360/Coalesced_INT.bin").apply { parentFile!!.mkdirs() }
            .writeBytes(coalesced("Dawn", "Dusk"))
        File(folders.translation(12), "BCGame/CookedXbox360/Coalesced_INT.bin").apply { parentFile!!.mkdirs() }
            .writeBytes(coalesced("Ãàã", "Äàë"))
        launcher.tap("Episodes")
        assertTrue(launcher.shows(launcher.getString(R.string.episodes_summary, "Hard", 12345, 123)))
        assertEquals(listOf("1. Dawn", "2. Dusk"), GameProgress.episodes(folders.defaultGame, 1)
            .map { launcher.getString(R.string.episodes_title, it.number, it.title) })
        // Ranks are paired with difficulty names and empty ranks dropped: S goes with Easy, A with
        // Normal. ClearFlg 1 on episode 2 shows it as reached.
        assertEquals(launcher.getString(R.string.episodes_cleared, "Easy S, Normal A"), launcher.value("1. Dawn"))
        assertEquals(launcher.getString(R.string.episodes_reached), launcher.value("2. Dusk"))

        // After the language changes, the titles must come from the translation folder's Coalesced
        // file instead of the default one.
        launcher.tap("Game")
        launcher.tap("Game language")
        choose("Russian")
        launcher.tap("Episodes")
        assertTrue(launcher.shows("1. Шаг"))
        assertTrue(launcher.shows("2. Дал"))
    }

    @Test
    fun achievementsMergeProfilesEarliestTimeFirstLatestOnTop() {
        val launcher = launch()
        val files = AppFolders(launcher).defaultFiles
        val dir = Achievements.cacheDir(files).apply { mkdirs() }
        // Four rows: First's locked text is "<hidden>", and the test expects the description shown
        // in its place.
        File(dir, "achievements.tsv").writeText("gamerscore\tid\tname\tdescription\tlocked_description\n" +
            "10\t1\tFirst\tDo one\t<hidden>\n20\t2\tSecond\tDo two\tKeep going\n30\t3\tThird\tDo three\t\n40\t4\tFourth\tDo four\t\n")
        File(dir, "language").writeText("2")
        fun profile(name: String, text: String) =
            File(files, "$name/achievements/43430817.toml").apply { parentFile!!.mkdirs() }.writeText(text)
        // Achievement 2 is unlocked in both profiles at different times, and the merge keeps the
        // earlier one; 4 is unlocked with no time.
        profile("0123456789ABCDEF", "[unlocked.2]\nfiletime = 132440000000000000\n[unlocked.3]\nfiletime = 132450000000000000\n")
        profile("FEDCBA9876543210", "[unlocked.2]\nfiletime = 132430000000000000\n[unlocked.4]\n")
        val list = Achievements.load(files)
        // Timed unlocks come latest first (3 before 2), then 4, unlocked without a time, then the
        // locked 1.
        assertEquals(listOf(3, 2, 4, 1), list.map { it.id })
        assertEquals(132430000000000000, list[1].unlockedFiletime)
        assertEquals("Do one", list[3].lockedDescription)

        launcher.tap("Achievements")
        assertTrue(launcher.shows(launcher.getString(R.string.achievements_language)))
        // An unlock without a filetime still shows as Unlocked.
        assertEquals("Unlocked", launcher.value("Fourth (40 G)"))
        assertEquals("Locked", launcher.value("First (10 G)"))
        launcher.tap("First (10 G)")
        assertTrue(launcher.shows("Do one"))
    }
}
