import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs a test class on MicroEmulator's headless phone: HugoCC starts as the emulator starts it, and the test classes
// are loaded beside the MIDlet's class loader, so that they see the game's own classes.
public class OnPhone extends BlockJUnit4ClassRunner {
    public OnPhone(Class<?> klass) throws Exception {
        super(load(klass));
    }

    static Class<?> load(Class<?> klass) throws Exception {
        // The emulator starts HugoCC from the built manifest, with the delegating application
        // class loader.
        Headless.main(new String[] {"--appclassloader", "delegating", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "HugoCC"});
        final ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        URL tests = new File("target/test-classes/").toURI().toURL();
        // Test classes are defined here from target/test-classes. Game classes go to the MIDlet's
        // own loader, so tests and game share one copy of each class and its statics. Anything
        // else goes to the runner's loader.
        return new URLClassLoader(new URL[] {tests}, OnPhone.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Per-name locking keeps two threads from defining the same class twice.
                synchronized (getClassLoadingLock(name)) {
                    String file = name.replace('.', '/') + ".class";
                    Class<?> c = findLoadedClass(name);
                    if (c == null && findResource(file) != null) {
                        c = findClass(name);
                    } else if (c == null && new File("target/classes/" + file).exists()) {
                        c = midlet.loadClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        }.loadClass(klass.getName());
    }
}
