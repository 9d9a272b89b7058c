/*
 * UnityPlayer subclass whose two setters overwrite the player's stored context and activity by
 * reflection, looking up mContext and mActivity on this class or any superclass.
 */
package game.unity.view;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import common.util.ReflectUtils;

import lombok.SneakyThrows;

/**
 * The Unity player view that the library mounts in the host's container.
 */
public class GameFrameLayout extends UnityPlayer {

    public GameFrameLayout(Context context, IUnityPlayerLifecycleEvents events) {
        super(context, events);
    }

    /**
     * SneakyThrows lets a missing field or an access failure escape unchecked.
     */
    @SneakyThrows
    public void setContextByReflect(Context context) {
        ReflectUtils.ReflectHelper.getField(this, "mContext").set(this, context);
    }

    @SneakyThrows
    public void setActivityByReflect(Activity activity) {
        ReflectUtils.ReflectHelper.getField(this, "mActivity").set(this, activity);
    }
}
