package com.taltarix.wenjin;

import java.io.File;
import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.WenjinServer;

/**
 * Starts the server stand-in once on a free port and points the address setting (wenjin.host) at
 * it before any app class reads it. The stand-in lives outside the sandbox, so tests can stop and
 * restart it through {@link #stopServer()} and {@link #startServer()}.
 */
public class WenjinTestRunner extends RobolectricTestRunner {

	private static WenjinServer server;
	private static int port;

	public WenjinTestRunner(Class<?> testClass) throws InitializationError, IOException {
		super(testClass);
		if (server == null) {
			server = new WenjinServer(new File("src/main/assets/wenjin"), new File("stubs/server/version.properties"));
			server.start(0);
			port = server.getPort();
			System.setProperty("wenjin.host", "http://127.0.0.1:" + port);
		}
	}

	public static void stopServer() {
		server.stop();
	}

	/**
	 * The server's threads take the caller's context class loader; a test's (the sandbox's) would
	 * make DriverManager register the stand-in's SQLite driver where the stand-in cannot use it.
	 */
	public static void startServer() throws IOException {
		Thread t = Thread.currentThread();
		ClassLoader sandbox = t.getContextClassLoader();
		t.setContextClassLoader(WenjinTestRunner.class.getClassLoader());
		try {
			server.start(port);
		} finally {
			t.setContextClassLoader(sandbox);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(WenjinTestRunner.class.getName()).doNotAcquirePackage("server.").build();
	}
}
