// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.xml;

import org.eclipse.emf.validation.model.IModelConstraint;

public interface IXmlConstraintParser {
	IModelConstraint parseConstraint(IXmlConstraintDescriptor descriptor) throws ConstraintParserException;
}
