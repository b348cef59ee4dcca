// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.validation.service.IConstraintDescriptor;

/** A named group of constraint descriptors; categories are made by the CategoryManager. */
public class Category {
	private final Set<IConstraintDescriptor> constraints = new LinkedHashSet<IConstraintDescriptor>();

	public Set<IConstraintDescriptor> getConstraints() {
		return constraints;
	}

	public void addConstraint(IConstraintDescriptor constraint) {
		constraints.add(constraint);
	}

	public void removeConstraint(IConstraintDescriptor constraint) {
		constraints.remove(constraint);
	}
}
