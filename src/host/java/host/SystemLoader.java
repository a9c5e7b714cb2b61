package host;

/**
 * The JVM's system class loader for runs in Robolectric. It hides android.os.Build$VERSION, whose static
 * set-up needs Android's native code and fails outside Robolectric's sandbox, from lookups made straight through
 * the system class loader: RxJava 1 makes one to tell whether it runs on Android and handles only "not found".
 * Everything else it hands to the usual loader.
 */
public class SystemLoader extends ClassLoader {
    public SystemLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.equals("android.os.Build$VERSION")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
