package org.evvonor.recompiled

/** The launcher screen opened over a running game. */
class InGameMenuActivity : LauncherActivity() {
    override val inGame = true

    override fun finish() {
        super.finish()
        // Zero for both animations closes the menu without a transition.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tell the game the menu closed, unless the game itself is finishing.
        val game = GameActivity.current
        if (game != null && !game.isFinishing) try {
            // Ignored if the native method isn't linked.
            GameActivity.nativeMenuClosed()
        } catch (_: UnsatisfiedLinkError) {
        }
    }
}
