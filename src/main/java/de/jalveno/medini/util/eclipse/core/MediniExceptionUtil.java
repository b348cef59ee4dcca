/*
 * Writes warnings and errors into the platform log of the bundle whose ID is given. The bundle is
 * looked up again on every call, from the plugin field of the status.
 */
package de.jalveno.medini.util.eclipse.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages into the platform log of a bundle.
 */
public class MediniExceptionUtil {

	public static void logWarning(String message, String pluginId) {
		log(new Status(IStatus.WARNING, pluginId, message));
	}

	public static void logMediniException(String message, Throwable e, String pluginId) {
		log(new Status(IStatus.ERROR, pluginId, message, e));
	}

	private static void log(IStatus status) {
		Platform.getLog(Platform.getBundle(status.getPlugin())).log(status);
	}
}
