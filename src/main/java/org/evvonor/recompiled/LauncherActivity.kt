package org.evvonor.recompiled

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileInputStream
import java.text.DateFormat
import java.util.Date

/**
 * The launcher: a sidebar of sections and one panel showing the chosen section. Opened over a
 * running game it is the in-game menu ([inGame]).
 */
open class LauncherActivity : AppCompatActivity() {
    open val inGame = false

    private lateinit var folders: AppFolders
    private lateinit var config: LauncherConfig
    private lateinit var sidebar: LinearLayout
    private lateinit var heading: TextView
    private lateinit var column: LinearLayout
    private lateinit var message: TextView

    private class Section(val name: Int, val build: () -> Unit)

    private val sections = listOfNotNull(
        Section(R.string.section_game, ::gameSection),
        Section(R.string.section_dlc, ::dlcSection),
        Section(R.string.section_shaders, ::shadersSection),
        Section(R.string.section_controller, ::controllerSection),
        Section(R.string.section_touch, ::touchSection),
        if (GpuDrivers.supported) Section(R.string.section_gpu, ::gpuSection) else null,
        Section(R.string.section_saves, ::savesSection),
        Section(R.string.section_episodes, ::episodesSection),
        Section(R.string.section_achievements, ::achievementsSection),
        Section(R.string.section_about, ::aboutSection),
    )
    private var section = 0

    /** Called with each status a service publishes while this screen shows. */
    private var statusChanged: () -> Unit = {}

    // The Controller section's parts, while it shows.
    private var pad: PadState? = null
    private var remap: ButtonRemap? = null
    private var setup: ControllerSetup? = null
    private var padTest: PadTestView? = null

    private val files get() = folders.files(config)
    private val language get() = config.int("language", 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        folders = AppFolders(this).also { it.prepare() }
        config = LauncherConfig.load(folders.config)
        GameProgress.translations = folders::translation
        val density = resources.displayMetrics.density

        sidebar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * density).toInt(), (16 * density).toInt(), (8 * density).toInt(), 0)
        }
        sections.forEachIndexed { i, s ->
            sidebar.addView(TextView(this).apply {
                setText(s.name)
                textSize = 17f
                setPadding(0, (10 * density).toInt(), 0, (10 * density).toInt())
                setOnClickListener { show(i) }
            })
        }
        heading = TextView(this).apply { setTextAppearance(R.style.Text_Paper_Title) }
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        message = TextView(this).apply { setTextAppearance(R.style.Text_Paper_Body) }
        val panel = PanelLayout(this).apply {
            addView(heading)
            addView(ScrollView(this@LauncherActivity).apply { addView(column) })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ScrollView(this@LauncherActivity).apply { addView(sidebar) },
                LinearLayout.LayoutParams((200 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(panel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        })
        show(0)
    }

    override fun onResume() {
        super.onResume()
        // Other screens (the layout editor, the game) save the config too.
        config = LauncherConfig.load(folders.config)
        IsoExtractService.listener = { statusChanged() }
        DlcInstallService.listener = { statusChanged() }
        ShaderBuildService.listener = { statusChanged() }
        setup?.refresh()
        statusChanged()
    }

    override fun onPause() {
        IsoExtractService.listener = null
        DlcInstallService.listener = null
        ShaderBuildService.listener = null
        setup?.pause()
        remap?.stop()
        super.onPause()
    }

    /** Shows section [i] in the panel. */
    private fun show(i: Int) {
        setup?.pause()
        remap?.stop()
        pad = null; remap = null; setup = null; padTest = null
        statusChanged = {}
        section = i
        sidebar.children().forEachIndexed { n, view ->
            (view as TextView).apply {
                setTextColor(ContextCompat.getColor(context,
                    if (n == i) R.color.sidebar_text_selected else R.color.sidebar_text))
                setTypeface(null, if (n == i) Typeface.BOLD else Typeface.NORMAL)
            }
        }
        heading.setText(sections[i].name)
        column.removeAllViews()
        message.text = ""
        column.addView(message)
        sections[i].build()
        LauncherArt.applyFonts(sidebar)
        LauncherArt.applyFonts(heading)
        LauncherArt.applyFonts(column)
        statusChanged()
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    private fun save() = config.save()

    private fun say(text: CharSequence) {
        message.text = text
    }

    private fun text(value: CharSequence = ""): TextView = TextView(this).apply {
        setTextAppearance(R.style.Text_Paper_Body)
        text = value
        column.addView(this)
    }

    private fun list(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        column.addView(this)
    }

    /** A row of buttons; each label comes with what a tap does. */
    private fun buttons(vararg actions: Pair<Int, () -> Unit>): List<MaterialButton> {
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        column.addView(bar)
        return actions.map { (label, onClick) ->
            MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                setText(label)
                setOnClickListener { onClick() }
                bar.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = (8 * resources.displayMetrics.density).toInt()
                })
            }
        }
    }

    private fun visible(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun ask(text: CharSequence, yes: () -> Unit) {
        AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok) { _, _ -> yes() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** A status line and a Stop button following a service's [current] status; the section is
     * built again when a run ends. */
    private fun progress(current: () -> Any, describe: () -> String, running: () -> Boolean, stop: () -> Unit) {
        val line = text()
        val (stopButton) = buttons(R.string.stop to stop)
        val seen = current()
        statusChanged = {
            line.text = describe()
            visible(line, line.text.isNotEmpty())
            visible(stopButton, running())
            if (!running() && current() != seen) show(section)
        }
    }

    // ---- pickers -------------------------------------------------------------------------------

    private fun pick(request: Int, multiple: Boolean = false) {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple), request)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        val uri = data.data
        when (requestCode) {
            PICK_ISO -> uri?.let { IsoExtractService.start(this, it, folders.defaultGame) }
            PICK_FOLDER -> uri?.let(::useFolder)
            PICK_DLC -> addDlc(data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } }
                ?: listOfNotNull(uri))
            PICK_DRIVER -> uri?.let(::installDriver)
            PICK_SAVE -> uri?.let(::importSave)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == StorageAccess.LEGACY_REQUEST) show(section)
    }

    private fun displayName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "?"

    // ---- Game ----------------------------------------------------------------------------------

    private fun gameSection() {
        if (inGame) {
            buttons(R.string.game_resume to { finish() }, R.string.game_quit to {
                GameActivity.current?.finish()
                finish()
            })
        } else {
            val ready = File(folders.defaultGame, "default.xex").isFile
            if (!ready) text(getString(R.string.game_none))
            buttons(R.string.game_play to {
                startActivity(Intent(this, GameActivity::class.java))
                finish()
            })[0].isEnabled = ready
        }
        buttons(R.string.iso_extract to { pick(PICK_ISO) })
        progress({ IsoExtractService.status }, { IsoExtractService.statusText(this, IsoExtractService.status) },
            { IsoExtractService.status.state == IsoExtractService.State.RUNNING }, { IsoExtractService.stop(this) })
        val choices = resources.getStringArray(R.array.languages)
        val rows = Rows(this, list(), listOf(getString(R.string.game_data_folder), getString(R.string.game_language),
            getString(R.string.game_back)), { i ->
            when (i) {
                0 -> @Suppress("DEPRECATION") startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)
                1 -> AlertDialog.Builder(this).setItems(choices) { _, n ->
                    config["language"] = LANGUAGES[n].toString()
                    save()
                    show(section)
                }.show()
                else -> {
                    if (config["menu_back"] == "twice") config.remove("menu_back") else config["menu_back"] = "twice"
                    save()
                    show(section)
                }
            }
        }, { i ->
            if (i == 0) {
                config.remove("data_folder")
                save()
                show(section)
            }
        })
        rows.set(0, files.path, config["data_folder"].isNullOrEmpty(), false)
        rows.set(1, choices.getOrElse(LANGUAGES.indexOf(language)) { language.toString() }, false, false)
        rows.set(2, getString(if (config["menu_back"] == "twice") R.string.game_back_twice else R.string.game_back_once),
            false, false)
    }

    private fun useFolder(uri: Uri) {
        val folder = StorageAccess.treePath(uri)
        if (folder == null) {
            say(getString(R.string.game_folder_refused))
            return
        }
        config["data_folder"] = folder.path
        save()
        show(section)
        if (!StorageAccess.granted(this)) StorageAccess.request(this)
    }

    // ---- Add-ons -------------------------------------------------------------------------------

    private fun dlcSection() {
        val entries = Dlc.scan(files)
        buttons(R.string.dlc_add to { pick(PICK_DLC, multiple = true) })
        progress({ DlcInstallService.status }, { DlcInstallService.statusText(this, DlcInstallService.status) },
            { DlcInstallService.status.state == DlcInstallService.State.RUNNING }, { DlcInstallService.stop(this) })
        val rows = Rows(this, list(), entries.map { it.name }, { i ->
            if (entries[i].about != 0) say(getString(entries[i].about))
        })
        entries.forEachIndexed { i, e ->
            rows.set(i, when (e.state) {
                Dlc.State.INSTALLED -> getString(R.string.dlc_installed, Formatter.formatShortFileSize(this, e.bytes))
                Dlc.State.PACKAGE -> getString(R.string.dlc_package)
                Dlc.State.EMPTY -> getString(R.string.dlc_empty)
                Dlc.State.MISSING -> getString(R.string.dlc_missing)
            }, e.state != Dlc.State.INSTALLED, false)
        }
    }

    /** Names what is installed already before installing the picked documents. */
    private fun addDlc(uris: List<Uri>) {
        val files = files
        val candidates = uris.flatMap { uri ->
            runCatching {
                contentResolver.openFileDescriptor(uri, "r")!!.use { fd ->
                    FileInputStream(fd.fileDescriptor).channel.use { channel ->
                        val display = runCatching { Dlc.readHeader(Dlc.head(channel), quiet).displayName }.getOrNull()
                        Dlc.zipNames(channel).map { it.substringAfterLast('/') }
                            .ifEmpty { listOf(displayName(uri).substringBeforeLast('.')) }
                            .map { it to display }
                    }
                }
            }.getOrDefault(emptyList())
        }
        val present = Dlc.alreadyAdded(files, candidates)
        if (present.isEmpty()) DlcInstallService.start(this, uris, files)
        else ask(getString(R.string.dlc_again, present.joinToString(", "))) {
            DlcInstallService.start(this, uris, files)
        }
    }

    private val quiet = object : Dlc.Messages {
        override fun otherGame(title: String) = title
        override fun notAddOn(type: String) = type
        override val titleUpdate = ""
        override val notPackage = ""
    }

    // ---- Shaders -------------------------------------------------------------------------------

    private fun shadersSection() {
        val cache = folders.shaderCache(config)
        val running = { ShaderBuildService.status.state == ShaderBuildService.State.RUNNING }
        val build = { fresh: Boolean, update: Boolean ->
            ShaderBuildService.start(this, folders.defaultGame, cache, fresh, update)
        }
        progress({ ShaderBuildService.status }, {
            val s = ShaderBuildService.status
            when {
                s.state != ShaderBuildService.State.IDLE -> ShaderBuildService.statusText(this, s)
                cache.isFile -> getString(R.string.shaders_ready)
                else -> ShaderBuildService.stoppedAt(cache).takeIf { it > 0 }
                    ?.let { getString(R.string.shaders_stopped_at, it) } ?: getString(R.string.shaders_none)
            }
        }, running, { ShaderBuildService.stop(this) })
        if (running()) return
        buttons(R.string.shaders_build to { build(false, false) }, R.string.shaders_rebuild to { build(true, false) })
        if (cache.isFile && Dlc.latestInstall(files) > cache.lastModified())
            buttons(R.string.shaders_update to { build(false, true) })
    }

    // ---- Controller ----------------------------------------------------------------------------

    private fun controllerSection() {
        val pad = PadState()
        val setups = SdlPad.Setups(File(folders.root, "pad_setups.txt"))
        pad.setups = setups
        val settings = Rows(this, list(), listOf(getString(R.string.pad_prompts), getString(R.string.pad_vibration)), { i ->
            if (i == 0) {
                if (ButtonNames.playStation(config)) config.remove("button_prompts")
                else config["button_prompts"] = "playstation"
                save()
                prompts()
            } else {
                val steps = listOf(0, 50, 100, 150, 200)
                val next = steps[(steps.indexOf(config.int("vibration", 100)) + 1) % steps.size]
                config["vibration"] = next.toString()
                save()
                prompts()
                if (!pad.vibrate(next)) say(getString(R.string.pad_no_vibration))
            }
        })
        val test = PadTestView(this).apply {
            state = pad
            map = PadState.map(config)
        }
        column.addView(test)
        text(getString(R.string.pad_remap))
        val prompt = text()
        val remap = ButtonRemap(this, { config }, pad, prompt, list()) {
            save()
            this.remap?.show()
            test.map = PadState.map(config)
            test.invalidate()
        }
        buttons(R.string.pad_reset_all to { remap.resetAll() }, R.string.pad_menu to {
            AlertDialog.Builder(this).setItems(PadState.MENU_PRESETS.map { remap.menuLabel(it) }.toTypedArray()) { _, n ->
                PadState.setMenuButtons(config, PadState.MENU_PRESETS[n])
                save()
                remap.show()
            }.show()
        })
        text(getString(R.string.pad_setup))
        val padLine = text()
        val (start, forget, skip, stop) = buttons(R.string.setup_start to {}, R.string.setup_forget to {},
            R.string.setup_skip to {}, R.string.stop to {})
        val setup = ControllerSetup(this, setups, ControllerSetup.Views(padLine, start, forget, text(), skip, stop,
            text(), list())) { pad.reloadSetup() }
        this.pad = pad
        this.remap = remap
        this.setup = setup
        this.padTest = test
        prompts = {
            val ps = ButtonNames.playStation(config)
            settings.set(0, getString(if (ps) R.string.pad_playstation else R.string.pad_xbox), false, false)
            settings.set(1, "${config.int("vibration", 100)}%", false, false)
            remap.setPlayStation(ps)
            setup.setPlayStation(ps)
            test.playStation = ps
            test.labels = ButtonNames.short(this, ps)
            test.invalidate()
        }
        prompts()
        setup.refresh()
    }

    private var prompts: () -> Unit = {}

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        padEvent({ setup?.onKey(event); pad?.onKey(event) }) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        padEvent({ setup?.onMotion(event); pad?.onMotion(event) }) || super.dispatchGenericMotionEvent(event)

    /** Feeds a pad event to the Controller section; true when the remap or the setup took it. */
    private fun padEvent(feed: () -> Unit): Boolean {
        val remap = remap ?: return false
        val setup = setup ?: return false
        val listening = remap.isListening || setup.isListening
        feed()
        remap.onPad()
        padTest?.invalidate()
        return listening || remap.isListening || setup.isListening
    }

    // ---- Touch controls ------------------------------------------------------------------------

    private fun touchSection() {
        val paddings = listOf(0, 8, 16, 24, 32, 48, 64)
        val rows = Rows(this, list(), listOf(getString(R.string.touch_show), getString(R.string.touch_hide_with_pad),
            getString(R.string.touch_padding)), { i ->
            when (i) {
                0 -> config["touch_show"] = (!config.bool("touch_show", true)).toString()
                1 -> config["touch_hide_with_pad"] = (!config.bool("touch_hide_with_pad", true)).toString()
                else -> config["screen_padding"] =
                    paddings[(paddings.indexOf(config.int("screen_padding", 0)) + 1) % paddings.size].toString()
            }
            save()
            show(section)
        })
        fun yes(on: Boolean) = getString(if (on) R.string.yes else R.string.no)
        rows.set(0, yes(config.bool("touch_show", true)), false, false)
        rows.set(1, yes(config.bool("touch_hide_with_pad", true)), false, false)
        rows.set(2, getString(R.string.touch_padding_dp, config.int("screen_padding", 0)), false, false)
        buttons(R.string.touch_edit to { startActivity(Intent(this, TouchLayoutActivity::class.java)) },
            R.string.touch_reset to {
                TouchControlsView.LAYOUT_KEYS.forEach(config::remove)
                save()
                say(getString(R.string.touch_reset_done))
            })
    }

    // ---- GPU drivers ---------------------------------------------------------------------------

    private fun gpuSection() {
        val gpu = GpuDrivers(this)
        val drivers = gpu.list()
        val chosen = config["gpu_driver"].orEmpty()
        val rows = Rows(this, list(), listOf(getString(R.string.gpu_system)) + drivers.map { it.name }, { i ->
            if (i == 0) config.remove("gpu_driver") else config["gpu_driver"] = drivers[i - 1].id
            save()
            show(section)
        }, { i ->
            if (i > 0) ask(getString(R.string.gpu_delete, drivers[i - 1].name)) {
                gpu.delete(drivers[i - 1].id)
                if (chosen == drivers[i - 1].id) config.remove("gpu_driver")
                save()
                show(section)
            }
        })
        rows.set(0, if (chosen.isEmpty()) getString(R.string.gpu_chosen) else "", false, chosen.isEmpty())
        drivers.forEachIndexed { i, d ->
            val about = listOf(d.version, d.author).filter { it.isNotEmpty() }.joinToString(" · ")
            rows.set(i + 1, if (d.id == chosen) "$about ✓" else about, false, d.id == chosen)
        }
        buttons(R.string.gpu_install to { pick(PICK_DRIVER) })
    }

    private fun installDriver(uri: Uri) {
        val gpu = GpuDrivers(this)
        Thread {
            val result = runCatching { gpu.install(uri) }
            runOnUiThread {
                show(section)
                say(result.fold({ getString(R.string.gpu_installed, it.name) }, { it.message ?: it.toString() }))
            }
        }.start()
    }

    // ---- Save slots ----------------------------------------------------------------------------

    private fun savesSection() {
        val files = files
        val slots = SaveSlots.list(files)
        if (slots.isEmpty()) text(getString(R.string.saves_none))
        val rows = Rows(this, list(), slots.map {
            getString(if (it.active) R.string.saves_slot_active else R.string.saves_slot, it.number)
        }, { i ->
            if (!slots[i].active) {
                val error = SaveSlots.use(files, slots[i].id)
                show(section)
                error?.let(::say)
            }
        }, { i ->
            if (slots[i].active) say(getString(R.string.saves_active_kept))
            else ask(getString(R.string.saves_delete, slots[i].number)) {
                SaveSlots.delete(files, slots[i].id)
                show(section)
            }
        })
        slots.forEachIndexed { i, slot ->
            val cleared = GameProgress.readSave(slot.save)?.stories?.count { it.cleared } ?: 0
            rows.set(i, listOf(slot.added, slot.source).filter { it.isNotEmpty() }.joinToString(" · ") + "\n" +
                getString(R.string.saves_progress, SaveSlots.countUnlocked(slot.achievements), cleared),
                !slot.active, false)
        }
        buttons(R.string.saves_import to { pick(PICK_SAVE) })
    }

    private fun importSave(uri: Uri) {
        val result = runCatching {
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            SaveSlots.add(files, bytes, null, displayName(uri))
        }.getOrElse { (it.message ?: it.toString()) to false }
        show(section)
        say(result.first ?: getString(if (result.second) R.string.saves_same else R.string.saves_added))
    }

    // ---- Episodes ------------------------------------------------------------------------------

    private fun episodesSection() {
        val summary = GameProgress.readSaveFolder(SaveSlots.saveFileIn(files).parentFile!!)
        val difficulties = resources.getStringArray(R.array.difficulties)
        text(if (summary == null) getString(R.string.episodes_no_save) else getString(R.string.episodes_summary,
            difficulties.getOrElse(summary.difficulty) { "?" }, summary.battlePoints, summary.enemiesDefeated))
        val episodes = GameProgress.episodes(folders.defaultGame, language)
        if (episodes.isEmpty()) text(getString(R.string.episodes_none))
        val rows = Rows(this, list(), episodes.map { getString(R.string.episodes_title, it.number, it.title) }, {})
        episodes.forEachIndexed { i, e ->
            val record = summary?.stories?.firstOrNull { it.id == e.id }
            rows.set(i, when {
                record == null -> ""
                record.cleared -> getString(R.string.episodes_cleared, record.rank.withIndex()
                    .filter { it.value.isNotEmpty() }.joinToString(", ") { "${difficulties[it.index]} ${it.value}" })
                record.reached -> getString(R.string.episodes_reached)
                else -> ""
            }, record?.cleared != true, false)
        }
    }

    // ---- Achievements --------------------------------------------------------------------------

    private fun achievementsSection() {
        val files = files
        val cached = Achievements.cachedLanguage(files)
        if (cached != 0 && cached != language) text(getString(R.string.achievements_language))
        val list = Achievements.load(files)
        if (list.isEmpty()) text(getString(R.string.achievements_none))
        val rows = Rows(this, list(), list.map { getString(R.string.achievements_name, it.name, it.gamerscore) }, { i ->
            say(if (list[i].unlocked) list[i].description else list[i].lockedDescription)
        })
        list.forEachIndexed { i, a ->
            rows.set(i, a.unlockedMillis?.let { DateFormat.getDateInstance().format(Date(it)) }
                ?: getString(if (a.unlocked) R.string.achievements_unlocked else R.string.achievements_locked),
                !a.unlocked, false)
        }
    }

    // ---- About ---------------------------------------------------------------------------------

    private fun aboutSection() {
        // The screen's own context: AppCompat's configuration wrapper is tied to no display.
        val shown = createDisplayContext((getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY))
        val info = DeviceInfo.rows(shown)
        val rows = Rows(this, list(), info.map { getString(it.label) }, {})
        info.forEachIndexed { i, row -> rows.set(i, row.value, false, false) }
        buttons(R.string.about_copy to {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), DeviceInfo.copyText(shown)))
            Toast.makeText(this, R.string.about_copied, Toast.LENGTH_SHORT).show()
        })
    }

    companion object {
        private const val PICK_ISO = 1
        private const val PICK_FOLDER = 2
        private const val PICK_DLC = 3
        private const val PICK_DRIVER = 4
        private const val PICK_SAVE = 5

        /** The game's language numbers, in the order of the languages array. */
        private val LANGUAGES = listOf(1, 2, 3, 4, 5, 6, 9, 12)
    }
}
