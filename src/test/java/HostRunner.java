import java.io.File;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as the host runs the game: loaded through MicroEmulator's MIDlet class loader,
 * which reroutes resource loading to the game's class path, on the emulator's device. Each test
 * class gets a loader of its own, so the game's statics start afresh.
 */
public final class HostRunner extends BlockJUnit4ClassRunner {
   private static final String[] SHARED = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.Assert", "org.junit.runner.RunWith", "HostRunner", "org.microemu.Injected", "org.microemu.app.util.MIDletThread", "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask", "org.microemu.app.Headless", "org.microemu.MIDletBridge", "org.microemu.MIDletAccess"};
   private static boolean deviceReady;

   public HostRunner(Class<?> testClass) throws Exception {
      super(load(testClass.getName()));
   }

   private static Class<?> load(String name) throws Exception {
      // The emulated device is set up once per JVM, by the first test class.
      if(!deviceReady) {
         Headless.main(new String[0]);
         deviceReady = true;
      }

      // A new loader for each test class, so the game's statics are fresh.
      MIDletClassLoader loader = new MIDletClassLoader(HostRunner.class.getClassLoader());
      // The paths are relative to the working directory.
      loader.addURL(new File("target/classes").toURI().toURL());
      loader.addURL(new File("target/test-classes").toURI().toURL());
      for(String shared : SHARED) {
         loader.disableClassPreporcessing(shared);
      }

      return loader.loadClass(name);
   }

   public void run(RunNotifier notifier) {
      // Set before the tests run, because they load resources such as /t.bin through this loader.
      MIDletResourceLoader.classLoader = this.getTestClass().getJavaClass().getClassLoader();
      super.run(notifier);
   }
}
