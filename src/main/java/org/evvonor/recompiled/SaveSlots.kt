/*
 * Keeps several save slots side by side, each a directory under save_slots with a copy of the
 * profile tree and a slot.txt of key=value lines. Only the active slot's profile sits in the root;
 * save_slots/active holds its id. `use` parks the root profile in the outgoing slot's directory
 * and moves the target's profile into the root. `add` stores new bytes in a fresh slot, or
 * switches to a slot whose save matches. Both run `ensure` first, which turns an unmanaged profile
 * into slot "first".
 */
package org.evvonor.recompiled

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SaveSlots {
    private const val TITLE="43430817"
    private const val PROFILE="B13EBABEBABEBABE"
    private const val SLOTS="save_slots"
    private const val FIRST="first"

        /**
         * The root is the files directory for the active slot or a slot directory for the others.
         */
        fun saveFileIn(root: File): File =
        File(root,"$PROFILE/$TITLE/00000001/SAVEDATA.DAT/SAVEDATA.DAT")

        private fun achievementsIn(root: File): File =
        File(root,"$PROFILE/achievements/$TITLE.toml")
    private fun shared(files: File): File = File(files,"achievements/$TITLE.toml")
    /**
     * An empty result means slots are not managed yet.
     */
    private fun activeId(files: File): String {
        val active = File(files,"$SLOTS/active")
        return if (active.isFile) active.readText().trim() else ""
    }

    // Turns the current unmanaged profile into the first slot on first use.
    private fun ensure(files: File) {
        if (activeId(files).isNotEmpty()) return
        val profile = achievementsIn(files)
        // A shared achievements file is moved into the profile only when the profile has none.
        if (!profile.exists() && shared(files).isFile) {
            profile.parentFile?.mkdirs()
            shared(files).renameTo(profile)
        }
        File(files,"$SLOTS/$FIRST").mkdirs()
        // The blank added value sorts "first" ahead of every timestamped slot.
        File(files,"$SLOTS/$FIRST/slot.txt").writeText("added=\n")
        File(files,"$SLOTS/active").writeText(FIRST)
    }

    class Slot(val id:String,val source:String,val added:String,val active:Boolean,val save:File,val achievements:File,val number:Int=1)

    fun list(files: File): List<Slot> {
        val active=activeId(files)
        if (active.isEmpty()) {
            val save=saveFileIn(files)
            if (!save.exists()) return emptyList()
            // In unmanaged mode there is one nameless active slot, which falls back to the shared
            // achievements file.
            val profile=achievementsIn(files).takeIf { it.exists() } ?: shared(files)
            return listOf(Slot("","","",true,save,profile))
        }
        fun prop(lines:List<String>,name:String)=lines.firstOrNull{it.startsWith("$name=")}?.substringAfter('=').orEmpty()
        return File(files,SLOTS).listFiles{f->f.isDirectory}.orEmpty().map{slot->
            val props=File(slot,"slot.txt").let{if (it.isFile) it.readLines() else emptyList()}
            // The active slot's data lives in the root, not in its slot directory.
            val root=if (slot.name==active) files else slot
            Slot(slot.name,prop(props,"source"),prop(props,"added"),slot.name==active,saveFileIn(root),achievementsIn(root))
        }.sortedWith(compareBy(Slot::added).thenBy{it.id})
            .mapIndexed { index,slot -> Slot(slot.id,slot.source,slot.added,slot.active,slot.save,slot.achievements,index+1) }
            .sortedByDescending(Slot::active)
    }

    fun use(files: File,id:String):String? {
        ensure(files)
        val current=activeId(files)
                    // Null means success or nothing to do; any string is an error.
                    if (id==current) return null
        val target=File(files,"$SLOTS/$id")
        if (id.isEmpty() || !target.isDirectory) return "missing: $id"
        val profile=File(files,PROFILE)
        val saved=File(files,"$SLOTS/$current/$PROFILE")
        if (profile.exists()) {
            // An already parked profile is never overwritten.
            if (saved.exists()) return "exists: $saved"
            File(files,"$SLOTS/$current").mkdirs()
            if (!profile.renameTo(saved)) return "move failed: $profile"
        }
        val next=File(target,PROFILE)
        // A target without a profile leaves the root empty; if its move fails, the parked profile
        // is moved back and the active id is unchanged.
        if (next.exists() && !next.renameTo(profile)) {
            saved.renameTo(profile)
            return "move failed: $next"
        }
        File(files,"$SLOTS/active").writeText(id)
        return null
    }

    fun add(files: File,save:ByteArray,achievements:ByteArray?,source:String):Pair<String?,Boolean> {
        ensure(files)
        // A slot with a byte-identical save is activated instead, flagged by true.
        list(files).firstOrNull{it.save.isFile&&it.save.readBytes().contentEquals(save)}?.let{return use(files,it.id) to true}
        val base=SimpleDateFormat("yyyyMMdd-HHmmss",Locale.US).format(Date())
        var id=base
        var n=2
        // Clashing ids get suffixes: base, then base-2, base-3.
        while (File(files,"$SLOTS/$id").exists()) id="$base-${n++}"
        val slot=File(files,"$SLOTS/$id")
        return try {
            saveFileIn(slot).parentFile!!.mkdirs()
            saveFileIn(slot).writeBytes(save)
            if (achievements != null) {
                achievementsIn(slot).parentFile!!.mkdirs()
                achievementsIn(slot).writeBytes(achievements)
            }
            val added=SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(Date())
            File(slot,"slot.txt").writeText("source=$source\nadded=$added\n")
            use(files,id) to false
        } catch (e: Exception) { slot.deleteRecursively(); (e.message?: e.toString()) to false }
    }

    /**
     * The active slot and the empty id are never deleted.
     */
    fun delete(files: File,id:String):Boolean =
        id.isNotEmpty()&&id!=activeId(files)&&File(files,"$SLOTS/$id").deleteRecursively()

    /**
     * Counts TOML table headers under unlocked; a missing file counts as 0.
     */
    fun countUnlocked(toml: File): Int =
        if (toml.isFile) toml.readLines().count{it.startsWith("[unlocked.")} else 0
}
