package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main under the headless emulator (once a JVM) and runs each test method on an
 * instance of the test class loaded through the MIDlet's class loader, so that the test sees
 * the statics that the running game uses.
 */
public class MidletRunner
		extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;

	public MidletRunner(Class<?> type) throws InitializationError {
		super(type);
	}

	static synchronized ClassLoader loader() throws Exception {
		if (loader == null) {
			File jad = File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			FileWriter writer = new FileWriter(jad);
			writer.write("ACT_SMS: " + System.getProperty("sms.address", "sms://10000") + "\n");
			writer.close();
			Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--propertiesjad", jad.getPath(), "game.Main"}));
			emulator.setDaemon(true);
			emulator.start();
			for (int i = 0; (i < 200) && (!"game.Main".equals(currentMidlet())); i++) {
				Thread.sleep(50);
			}
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		return loader;
	}

	static String currentMidlet() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : MIDletBridge.getCurrentMIDlet().getClass().getName();
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				Class<?> type = Class.forName(getTestClass().getName(), true, loader());
				Method inside = type.getMethod(method.getName());
				try {
					inside.invoke(type.newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
