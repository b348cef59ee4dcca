// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.model;

public enum EvaluationMode {
	BATCH
}
