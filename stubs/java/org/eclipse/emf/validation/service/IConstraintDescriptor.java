// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import org.eclipse.emf.ecore.EObject;

public interface IConstraintDescriptor {
	String getId();

	String getPluginId();

	int getStatusCode();

	String getBody();

	String getMessagePattern();

	boolean targetsTypeOf(EObject eObject);
}
