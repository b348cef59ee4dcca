// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

public interface IValidationContext {
	EObject getTarget();

	IStatus createSuccessStatus();

	/** An error status whose message is the constraint's message pattern formatted with the arguments. */
	IStatus createFailureStatus(Object... messageArguments);
}
