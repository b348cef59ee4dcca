// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.model;

import org.eclipse.core.runtime.Status;

/** The result of one constraint on one element. */
public class ConstraintStatus extends Status {
	private final IModelConstraint constraint;

	public ConstraintStatus(IModelConstraint constraint, int severity, String message, Throwable exception) {
		super(severity, constraint.getDescriptor().getPluginId(), constraint.getDescriptor().getStatusCode(), message, exception);
		this.constraint = constraint;
	}

	public IModelConstraint getConstraint() {
		return constraint;
	}
}
