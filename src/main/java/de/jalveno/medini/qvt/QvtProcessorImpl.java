package de.jalveno.medini.qvt;

import de.jalveno.medini.qvt.execution.Query;
import uk.ac.kent.cs.kmf.util.ILog;

/**
 * Compiles OCL queries; problems are reported on the log.
 */
public abstract class QvtProcessorImpl {

	private final ILog log;

	/**
	 * Subclasses report every error through getLog(), so this should not be null.
	 */
	protected QvtProcessorImpl(ILog log) {
		this.log = log;
	}

	public ILog getLog() {
		return log;
	}

	/**
	 * Compiles the body in the context given as a "::" type path, e.g. "sys::comp::Port". An unknown context or a
	 * parse error is reported on the log and gives null.
	 */
	public abstract Query createQuery(String body, String context);
}
