// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

public class ConstraintExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstraintExistsException(String id) {
		super("A constraint with the ID " + id + " is already registered");
	}
}
