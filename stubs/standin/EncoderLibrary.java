/*
 * Part of the stand-in for the cube's sound encoder library (stubs/native/acousticcomm.c): loads
 * libacousticcomm for the class loader of the caller. Encoder's own System.loadLibrary binds the
 * library to the first Robolectric sandbox that loads Encoder; the JVM refuses to bind the same
 * file to a second sandbox ("already loaded in another classloader"). A test or launcher running
 * in another sandbox calls load() there, before the set-up screen plays its sound, so that sandbox
 * gets its own copy of the library and Encoder's native method binds to it.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EncoderLibrary {

    private static boolean sLoaded;

    public static synchronized void load() throws IOException {
        if (sLoaded) {
            return;
        }
        String name = System.mapLibraryName("acousticcomm");
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, name);
            if (lib.isFile()) {
                File copy = File.createTempFile("acousticcomm", ".so");
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                sLoaded = true;
                return;
            }
        }
        throw new IOException(name + " not found in java.library.path");
    }
}
