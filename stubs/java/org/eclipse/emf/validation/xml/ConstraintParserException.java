// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.xml;

public class ConstraintParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstraintParserException(String message) {
		super(message);
	}
}
