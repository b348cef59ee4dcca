// Stand-in for the KMF log (not served): the members this project calls.
package uk.ac.kent.cs.kmf.util;

public interface ILog {
	void reset();

	boolean hasErrors();

	void reportError(String message);
}
