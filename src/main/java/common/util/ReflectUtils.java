/*
 * Static helpers for the file system and for reflection: the device's preferred ABI, making and
 * recursively deleting directories, copying one file, and finding a declared field or method
 * anywhere up an object's class chain. The helpers share no state.
 */
package common.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    public static class ReflectHelper {

        /**
         * Android orders this list by preference, so index 0 is the primary ABI, such as "x86_64".
         * The tests use it to build the expected install path.
         */
        public static String getAbi() {
            return Build.SUPPORTED_ABIS[0];
        }

        public static void prepareDir(String dir) {
            // The mkdirs result is ignored, so an existing directory and one that cannot be
            // created both return silently.
            new File(dir).mkdirs();
        }

        /**
         * Children go first because File.delete fails on a non-empty directory. listFiles gives
         * null for a plain file or a missing path, so the same call also removes a single file.
         */
        public static void deleteDir(String dir) {
            File file = new File(dir);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child.getPath());
                }
            }
            file.delete();
        }

        public static boolean copyFile(String src, String dest) {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                in.transferTo(out);
                return true;
            } catch (IOException e) {
                // Any IOException gives false, a missing source included.
                return false;
            }
        }

        /** Finds the field in the object's class or its superclasses and makes it accessible. */
        public static Field getField(Object instance, String name) throws NoSuchFieldException {
            // The walk goes from the runtime class up to Object, so the declaration nearest the
            // runtime class wins and private superclass members are found too.
            for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field field = clazz.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
            }
            throw new NoSuchFieldException(name + " not found in " + instance.getClass());
        }

        /** Finds the method in the object's class or its superclasses and makes it accessible. */
        public static Method getMethod(Object instance, String name, Class<?>... parameterTypes)
                throws NoSuchMethodException {
            // The parameter types must match the declaration exactly; no overload resolution is
            // done.
            for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Method method = clazz.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw new NoSuchMethodException(name + " not found in " + instance.getClass());
        }
    }
}
