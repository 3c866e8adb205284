/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It holds
 * only what GameActivity uses: it loads the native libraries when they are there, gives the game
 * a layout that fills the window, and applies the orientation the game asks for, as SDL's native
 * side does when its window appears. The native game itself is not part of this build.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The layout the game's surface and any overlays go in. */
    protected static ViewGroup mLayout;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /** The arguments passed to the game's main function. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "no native library " + library + ": " + e.getMessage());
            }
        }
        Log.i(TAG, "arguments: " + String.join(" ", getArguments()));
        mLayout = new RelativeLayout(this);
        setContentView(mLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientationBis(0, 0, false, "");
    }

    /** Sets the requested orientation from the game's hint, such as "LandscapeLeft LandscapeRight". */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        boolean landscape = hint.contains("Landscape");
        boolean portrait = hint.contains("Portrait");
        if (landscape && !portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (portrait && !landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
