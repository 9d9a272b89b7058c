// Plain stand-in for Unity's engine (not Unity's code): a player view that holds an empty surface
// and renders nothing, so the library's view handling runs without the engine.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    private Activity mActivity;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
        super(context);
        mActivity = context instanceof Activity ? (Activity) context : null;
        currentActivity = mActivity;
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setId(context.getResources().getIdentifier("unitySurfaceView", "id", context.getPackageName()));
        addView(surfaceView);
    }

    /**
     * Empty, unlike Unity's player, which resumes the engine.
     */
    public void resume() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
