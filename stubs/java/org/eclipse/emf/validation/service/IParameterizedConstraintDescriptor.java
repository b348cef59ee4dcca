// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

public interface IParameterizedConstraintDescriptor extends IConstraintDescriptor {
	/** Selects the constraintParsers extension whose lang attribute is this language. */
	String getLanguage();
}
