package de.jalveno.medini.qvt.execution;

import org.eclipse.emf.ecore.EObject;

/**
 * A compiled boolean OCL expression.
 */
public interface Query {

	/** Evaluates the expression with the target as self; true only if it yields true. */
	boolean check(EObject target);
}
