package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Adds jar files to the class path of the running application.
 */
public class ClassPathHacker {

    /** Adds the jar to the class loader of the current thread (which must have a method addURL(URL)) */
    public static void addFile(File f) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("addURL", java.net.URL.class);
                m.setAccessible(true);
                m.invoke(loader, f.toURI().toURL());
                return;
            } catch (NoSuchMethodException e) {
                // look in the super class
            } catch (Exception e) {
                throw new IOException("cannot add " + f + " to the class path", e);
            }
        }
        throw new IOException("class loader " + loader + " cannot add " + f);
    }
}
