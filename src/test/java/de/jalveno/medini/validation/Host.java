/*
 * Starts one embedded OSGi framework per JVM and stops it again. Both methods are synchronized on
 * the class and share the static framework field, so start is a no-op until stop clears that
 * field. Every bundle is installed in place and all are resolved in one pass before any is
 * started, so wiring does not depend on start order.
 */
package de.jalveno.medini.validation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The Eclipse host, embedded: boots the OSGi framework with boot delegation on a workspace folder, installs the
 * class path's bundles, the plug-in (target/classes), the stand-ins (stubs/) and the example, resolves them all and
 * then starts them in that order.
 */
public class Host {

	private static Framework framework;

	public static synchronized void start(File workspace) throws Exception {
		if (framework != null) {
			return;
		}
		Map<String, String> properties = new HashMap<String, String>();
		// Delegating every package to the parent loader, which is the application class loader,
		// lets bundles see classes from the test class path.
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.parentClassloader", "app");
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.configuration.area", new File(workspace, ".configuration").toURI().toString());
		// The bundle storage is wiped only when the framework is first initialised.
		properties.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<String> locations = new ArrayList<String>();
		// Surefire's class path is preferred when it is set. Only jars with a Bundle-SymbolicName
		// are kept, except the framework's own jar, which already runs as the system bundle.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(entry)) {
					Manifest manifest = jar.getManifest();
					String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
					if (name != null && !name.startsWith("org.eclipse.osgi;")) {
						locations.add(entry);
					}
				}
			}
		}
		for (String folder : new String[] { "target/classes", "stubs", "example" }) {
			locations.add(new File(folder).getAbsolutePath());
		}
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String location : locations) {
			// The reference: prefix installs each jar or folder from where it lies, without
			// copying it.
			bundles.add(context.installBundle("reference:file:" + location));
		}
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : bundles) {
			// Fragments cannot be started; they attach to their host during resolution.
			if (bundle.getHeaders().get("Fragment-Host") == null) {
				try {
					bundle.start();
				} catch (BundleException e) {
					// not resolved: the workbench and what needs EMF Transaction are absent here
				}
			}
		}
	}

	public static synchronized void stop() throws Exception {
		if (framework != null) {
			framework.stop();
			framework.waitForStop(0);
			framework = null;
		}
	}
}
