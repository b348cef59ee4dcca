// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

public interface IBatchValidator {
	/** Validates each element and its contents; the result holds one status per constraint and element. */
	IStatus validate(Collection<? extends EObject> eObjects);
}
