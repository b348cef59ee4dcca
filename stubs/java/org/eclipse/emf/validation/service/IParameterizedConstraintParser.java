// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.xml.ConstraintParserException;

public interface IParameterizedConstraintParser {
	IModelConstraint parseConstraint(IParameterizedConstraintDescriptor descriptor) throws ConstraintParserException;
}
