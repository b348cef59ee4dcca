// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.service.IConstraintDescriptor;

public interface IModelConstraint {
	IStatus validate(IValidationContext ctx);

	IConstraintDescriptor getDescriptor();
}
