// Stand-in for the KMF log (not served): errors are written to the stream and counted until reset.
package uk.ac.kent.cs.kmf.util;

import java.io.OutputStream;
import java.io.PrintStream;

public class OutputStreamLog implements ILog {
	private final PrintStream out;

	private int errors;

	public OutputStreamLog(OutputStream out) {
		this.out = new PrintStream(out, true);
	}

	public void reset() {
		errors = 0;
	}

	public boolean hasErrors() {
		return errors > 0;
	}

	public void reportError(String message) {
		errors++;
		out.println("Error: " + message);
	}
}
