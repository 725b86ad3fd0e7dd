// Stand-in for the game engine's player: an empty view that can be quit.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /** The engine stops here; the stand-in has nothing running. */
    public void quit() {
    }
}
