/*
 * Loads a Unity game view from a native library directory supplied at runtime, using a short-lived
 * activity only as the context for creating that view. On first creation it puts the library
 * directory at the front of the class loader's native search path, by a method chosen from the API
 * level. It then builds a GameFrameLayout while the app's nativeLibraryDir briefly points at that
 * directory, and hands the view to the loader through bindView. The static fields are shared
 * state: dynamicLibrary must be set before launch, and gameView is kept so later launches only
 * rebind it.
 */
package tech.renlefen.mgp.engine.hub.real.unity.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import common.util.ReflectUtils;

import game.unity.DynamicLibrary;
import game.unity.loader.NativeLibraryInjector;
import game.unity.view.GameFrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import tech.renlefen.mgp.logger.SudLogger;

/**
 * 用于启动 Unity 游戏内部使用类
 */
@SuppressLint("SoonBlockedPrivateApi")
public class SudUnityPlayerActivity extends Activity {

    public static final String TAG = "SudMGP " + SudUnityPlayerActivity.class.getSimpleName();

    /**
     * Must be assigned before this activity starts; while null, onCreate binds nothing and just
     * finishes.
     */
    public static DynamicLibrary.Loader dynamicLibrary;

    /**
     * Kept across activity instances; once non-null, later launches skip loading and only call
     * bindView again.
     */
    public static GameFrameLayout gameView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (gameView == null) {
            try {
                initDynamicLibrary();
            } catch (Throwable e) {
                e.printStackTrace();
                SudLogger.e(TAG, "发生了错误：" + e.getMessage());
            }
        }

        if (gameView != null && dynamicLibrary != null) {
            dynamicLibrary.bindView(gameView, true);
        }

        // Finishes in every case, because the activity is needed only while the view is built and
        // bound.
        finish();
    }

    // region 动态加载 so
    @SneakyThrows
    public final void initDynamicLibrary() {
        if (dynamicLibrary == null) return;

        String libraryPath = dynamicLibrary.getLibraryPath();
        SudLogger.d(TAG, "init dynamic so");
        ClassLoader loader = getClassLoader();

        File libPathFile = new File(libraryPath);

        // If the directory is missing, path injection is skipped, but nativeLibraryDir is still
        // redirected below.
        if (libPathFile.exists()) {
            // API 25 previews and anything above API 25 use updateNativeLibraryPath, with
            // prepending as the fallback.
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.PREVIEW_SDK_INT != 0)
                    || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                try {
                    NativeLibraryInjector.updateNativeLibraryPath(loader, libPathFile);
                } catch (Throwable e) {
                    NativeLibraryInjector.prependNativeLibraryDir(loader, libPathFile);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    NativeLibraryInjector.prependNativeLibraryDir(loader, libPathFile);
                } catch (Throwable e) {
                    NativeLibraryInjector.addNativeLibraryDir(loader, libPathFile);
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                String libPath = libPathFile.getPath();
                Field libPathField = ReflectUtils.ReflectHelper.getField(loader, "libPath");
                String origLibPaths = (String) libPathField.get(loader);
                String[] origLibPathSplit = origLibPaths.split(":");

                StringBuilder newLibPaths = new StringBuilder(libPath);
                for (String origLibPath : origLibPathSplit) {
                    // Skips copies of the new path, so it appears only once in the result.
                    if (origLibPath != null && !libPath.equals(origLibPath)) {
                        newLibPaths.append(':').append(origLibPath);
                    }
                }
                libPathField.set(loader, newLibPaths.toString());


                // The loader's libraryPathElements list is also edited: any existing entry is
                // removed and then re-added at index 0, so it is searched first.
                Field libraryPathElementsField = ReflectUtils.ReflectHelper.getField(loader, "libraryPathElements");
                List<String> origLibraryPathElements = (List<String>) libraryPathElementsField.get(loader);

                Iterator<String> iterator = origLibraryPathElements.iterator();
                while (iterator.hasNext()) {
                    String element = iterator.next();
                    if (libPath.equals(element)) {
                        // Remove now, insert at top below.
                        iterator.remove();
                        break;
                    }
                }
                origLibraryPathElements.add(0, libPath);
                libraryPathElementsField.set(loader, origLibraryPathElements);
            } else {
                // API 14 to 22 append the directory.
                NativeLibraryInjector.addNativeLibraryDir(loader, libPathFile);
            }
        }

        // 创建 gameView 前临时把 applicationInfo.nativeLibraryDir 指向动态 so 目录，
        // gameView 创建完成之后再恢复以前的 nativeLibraryDir
        ApplicationInfo applicationInfo = getApplicationInfo();
        String applicationInfoNativeLibraryDir = applicationInfo.nativeLibraryDir;
        applicationInfo.nativeLibraryDir = libraryPath;
        try {
            gameView = new GameFrameLayout(this, DynamicLibrary.playerEvents);
        } finally {
            // Restored in finally, so the real directory comes back even if the constructor
            // throws.
            applicationInfo.nativeLibraryDir = applicationInfoNativeLibraryDir;
        }


        // The id is looked up by name at runtime, so the null check below covers a layout without
        // this view.
        @IdRes int unitySurfaceViewId = getResources().getIdentifier("unitySurfaceView", "id", getPackageName());
        SurfaceView surfaceView = gameView.findViewById(unitySurfaceViewId);
        if (surfaceView != null) {
            // A translucent surface kept below the window lets views in the window draw on top of
            // the game.
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            surfaceView.setZOrderOnTop(false);
        }

        // The view is left with the application context and no activity, because this activity
        // finishes at the end of onCreate.
        gameView.setContextByReflect(this.getApplicationContext());
        gameView.setActivityByReflect(null);

        // The static Unity activity reference is cleared for the same reason.
        UnityPlayer.currentActivity = null;
    }
    // endregion 动态加载 so
}
