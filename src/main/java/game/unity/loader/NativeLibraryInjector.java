/*
 * Rewrites a class loader's native library search path through reflection so that libraries in a
 * given directory are found ahead of the others. Each method reads the loader's pathList object
 * and the directory collection stored in it. addNativeLibraryDir swaps a File[] array directly.
 * The other two rebuild nativeLibraryPathElements through makePathElements, one using the overload
 * with a List, a File and a List, the other the single-List overload. Reflective failures are not
 * caught and reach the caller as checked exceptions.
 */
package game.unity.loader;

import common.util.ReflectUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Injects native-library directories into a class loader's path list.
 */
public final class NativeLibraryInjector {

    public static void addNativeLibraryDir(ClassLoader classLoader, File dir)
            throws NoSuchFieldException, IllegalAccessException {
        Object pathList = ReflectUtils.ReflectHelper.getField(classLoader, "pathList").get(classLoader);
        Field nativeLibDirsField =
                ReflectUtils.ReflectHelper.getField(pathList, "nativeLibraryDirectories");
        File[] original = (File[]) nativeLibDirsField.get(pathList);
        // dir goes first and any existing copy of it is skipped, so calling this twice leaves a
        // single entry. For example, [b, dir] becomes [dir, b].
        ArrayList<File> merged = new ArrayList<>(original.length + 1);
        merged.add(dir);
        for (File file : original) {
            if (!dir.equals(file)) {
                merged.add(file);
            }
        }
        // Only the directory array is replaced here. No path elements are rebuilt.
        nativeLibDirsField.set(pathList, merged.toArray(new File[0]));
    }

    public static void prependNativeLibraryDir(ClassLoader classLoader, File dir)
            throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Object pathList = ReflectUtils.ReflectHelper.getField(classLoader, "pathList").get(classLoader);
        List<File> nativeDirs = (List<File>) ReflectUtils.ReflectHelper.getField(pathList,
                "nativeLibraryDirectories").get(pathList);
        // A null list is replaced by a local empty list that is never written back. Only the
        // rebuilt elements set below take effect.
        if (nativeDirs == null) {
            nativeDirs = new ArrayList<>(2);
        }
        // Removes the first match only, then puts dir at index 0, so [a, dir, b] becomes [dir, a,
        // b]. When the field held a list, this changes the loader's own list in place.
        for (var iterator = nativeDirs.iterator(); iterator.hasNext(); ) {
            if (dir.equals(iterator.next())) {
                iterator.remove();
                break;
            }
        }
        nativeDirs.add(0, dir);

        List<File> systemNativeDirs = (List<File>) ReflectUtils.ReflectHelper.getField(pathList,
                "systemNativeLibraryDirectories").get(pathList);
        if (systemNativeDirs == null) {
            systemNativeDirs = new ArrayList<>(2);
        }
        // The merged order is app directories, with dir first, followed by the system directories.
        List<File> allNativeDirs = new ArrayList<>(nativeDirs.size() + systemNativeDirs.size() + 1);
        allNativeDirs.addAll(nativeDirs);
        allNativeDirs.addAll(systemNativeDirs);

        Method makePathElements = ReflectUtils.ReflectHelper.getMethod(pathList,
                "makePathElements", List.class, File.class, List.class);
        List<IOException> suppressedExceptions = new ArrayList<>();
        // The elements are built from the merged list, with null for the File argument and
        // IOExceptions collected into suppressedExceptions.
        Object[] nativePathElements = (Object[]) makePathElements.invoke(
                pathList, allNativeDirs, null, suppressedExceptions);
        Field nativeElementsField = ReflectUtils.ReflectHelper.getField(pathList,
                "nativeLibraryPathElements");
        // Assigning this new array is what changes the loader's state. The directory lists only
        // feed into it.
        nativeElementsField.set(pathList, nativePathElements);
    }

    public static void updateNativeLibraryPath(ClassLoader classLoader, File dir)
            throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Object pathList = ReflectUtils.ReflectHelper.getField(classLoader, "pathList").get(classLoader);
        List<File> nativeDirs = (List<File>) ReflectUtils.ReflectHelper.getField(pathList,
                "nativeLibraryDirectories").get(pathList);
        if (nativeDirs == null) {
            nativeDirs = new ArrayList<>(2);
        }
        for (var iterator = nativeDirs.iterator(); iterator.hasNext(); ) {
            if (dir.equals(iterator.next())) {
                iterator.remove();
                break;
            }
        }
        nativeDirs.add(0, dir);

        List<File> systemNativeDirs = (List<File>) ReflectUtils.ReflectHelper.getField(pathList,
                "systemNativeLibraryDirectories").get(pathList);
        if (systemNativeDirs == null) {
            systemNativeDirs = new ArrayList<>(2);
        }
        List<File> allNativeDirs = new ArrayList<>(nativeDirs.size() + systemNativeDirs.size() + 1);
        allNativeDirs.addAll(nativeDirs);
        allNativeDirs.addAll(systemNativeDirs);

        // Same steps as prependNativeLibraryDir. The only difference is this call to the
        // single-List overload of makePathElements, with no File or exception list passed.
        Method makePathElements = ReflectUtils.ReflectHelper.getMethod(pathList,
                "makePathElements", List.class);
        Object[] nativePathElements = (Object[]) makePathElements.invoke(pathList, allNativeDirs);
        Field nativeElementsField = ReflectUtils.ReflectHelper.getField(pathList,
                "nativeLibraryPathElements");
        nativeElementsField.set(pathList, nativePathElements);
    }
}
