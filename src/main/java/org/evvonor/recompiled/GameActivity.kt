package org.evvonor.recompiled

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.system.Os
import android.view.InputDevice
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Toast
import java.io.File
import org.libsdl.app.SDLActivity

// SDL activity that runs the game, with touch controls laid over the SDL layout.
class GameActivity : SDLActivity() {
    companion object {
        // Read before the libraries are loaded
        var startConfig: LauncherConfig? = null
            private set
        var current: GameActivity? = null
            private set

        @JvmStatic external fun nativeTouchPad(controls: Int, lx: Float, ly: Float, rx: Float, ry: Float)
        // Whether the game has touch input suspended
        @JvmStatic external fun nativeTouchSuspended(): Boolean
        // Tells the game the in-game menu closed
        @JvmStatic external fun nativeMenuClosed()

        private const val BACK_AGAIN_MS = 2000L
    }

    private var touch: TouchControlsView? = null
    private var backTwice = false
    private var backHeld = false
    private var lastBack = 0L

    override fun getLibraries(): Array<String> =
        arrayOf("c++_shared", "rexruntime", "asura_wrath")

    override fun getArguments(): Array<String> =
        arrayOf("--launcher=false", "--fullscreen=true")

    override fun onCreate(savedInstanceState: Bundle?) {
        val folders = AppFolders(this).also { it.prepare() }
        // This must stay before super.onCreate, which loads the libraries that read startConfig.
        startConfig = LauncherConfig.load(folders.config)
        // Drop flag files left over from an earlier run
        for (flag in listOf(".toast_example", ".open_game_menu", ".open_controller_setup"))
            File(folders.root, flag).delete()
        current = this
        // Describe the connected input devices to the native side
        try {
            // Set before super.onCreate so the environment is in place when the native side
            // starts. On failure the game starts without it.
            Os.setenv(
                "ASURA_ANDROID_INPUT_DEVICES", describeInputDevices(), true)
        } catch (_: Exception) {
        }
        super.onCreate(savedInstanceState)
        touch = TouchControlsView(this).also {
            // mLayout exists only after super.onCreate. Added last, the controls sit above the SDL
            // surface.
            mLayout?.addView(it, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    // Always landscape, either way round, whatever the game asks for
    override fun setOrientationBis(
        w: Int, h: Int, resizable: Boolean, hint: String
    ) {
        super.setOrientationBis(w, h, resizable, "LandscapeLeft LandscapeRight")
    }

    // One entry per input device: name, vendor:product, sources, kind and axis count
    private fun describeInputDevices(): String =
        InputDevice.getDeviceIds().asSequence().mapNotNull { InputDevice.getDevice(it) }
            .joinToString("; ") {
                String.format(
                    "\"%s\" %04x:%04x sources=0x%08x%s%s%s axes=%d",
                    it.name, it.vendorId, it.productId, it.sources,
                    if (it.sources and InputDevice.SOURCE_GAMEPAD ==
                        InputDevice.SOURCE_GAMEPAD) " gamepad" else "",
                    if (it.sources and InputDevice.SOURCE_JOYSTICK ==
                        InputDevice.SOURCE_JOYSTICK) " joystick" else "",
                    if (it.isVirtual) " virtual" else "",
                    it.motionRanges.size)
            }

    override fun onResume() {
        super.onResume()
        applyScreenPadding()
        val config = LauncherConfig.load(AppFolders(this).config)
        touch?.reload(config)
        // Settings are reloaded on every resume, so changes made in the menu apply on return.
        backTwice = config["menu_back"] == "twice"
        // The first back press after resuming always shows the hint.
        lastBack = 0L
    }

    // In "twice" mode a back key not from a controller needs a second press within
    // BACK_AGAIN_MS; the first one only shows a hint
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (backTwice && event.keyCode == KeyEvent.KEYCODE_BACK &&
            !event.isFromSource(InputDevice.SOURCE_GAMEPAD) &&
            !event.isFromSource(InputDevice.SOURCE_JOYSTICK)
        ) {
            when (event.action) {
                KeyEvent.ACTION_DOWN ->
                    if (event.repeatCount == 0) {
                        val now = SystemClock.uptimeMillis()
                        if (now - lastBack > BACK_AGAIN_MS) {
                            lastBack = now
                            // The press that shows the hint swallows its repeats and its release
                            // too, so the game never sees half a press.
                            backHeld = true
                            Toast.makeText(this, R.string.menu_back_again,
                                Toast.LENGTH_SHORT).show()
                            return true
                        }
                        // A second press in time goes through
                        lastBack = 0L
                    } else if (backHeld) return true
                KeyEvent.ACTION_UP ->
                    if (backHeld) {
                        backHeld = false
                        return true
                    }
            }
        }
        // The pad's mode button is always reported as handled
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
            // SDL still gets the event, but returning true keeps it from the system.
            super.dispatchKeyEvent(event)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun applyScreenPadding() {
        val layout = mLayout ?: return
        // The setting is in dp, clamped to 0..64. For example, 16 at density 2.75 gives 44 px.
        val padding = (LauncherConfig.load(AppFolders(this).config)
            .int("screen_padding", 0).coerceIn(0, 64) *
            resources.displayMetrics.density).toInt()
        // All four sides are always equal, so checking the left one is enough.
        if (layout.paddingLeft != padding) layout.setPadding(padding, padding, padding, padding)
    }

    // Opens the in-game menu over the running game
    fun openMenu() {
        runOnUiThread {
            @Suppress("DEPRECATION")
            startActivity(Intent(this, InGameMenuActivity::class.java))
            // Zero, zero gives no animation, so the menu appears straight over the game.
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only actually leaving the game ends the process
        if (isFinishing) android.os.Process.killProcess(android.os.Process.myPid())
    }
}
