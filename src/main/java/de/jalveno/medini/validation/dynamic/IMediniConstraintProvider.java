/*
 * Provider operations for constraints that are looked up by ID, added, removed, saved and reloaded
 * at run time. Every operation except getNamespaceUris takes a scope object or a set of them.
 */
package de.jalveno.medini.validation.dynamic;

import PrideRen.Constraint;

import java.io.IOException;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.Category;

/**
 * A constraint provider whose constraints can be changed, saved and reloaded at run time.
 */
public interface IMediniConstraintProvider {

	String[] getNamespaceUris();

	OCLConstraintDescriptor getConstraintWithID(EObject scope, String id);

	boolean addConstraint(EObject scope, Category category, Constraint constraint);

	void removeConstraint(EObject scope, Category category, String id, boolean doSave);

	void saveAll(EObject scope) throws IOException;

	void reloadAll(EObject scope) throws IOException;

	void activateDynamicConstraints(Set<EObject> scope);
}
