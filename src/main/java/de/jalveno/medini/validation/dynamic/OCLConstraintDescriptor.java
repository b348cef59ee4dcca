/*
 * Adapts one Constraint to EMF Validation's parameterized descriptor. The ID, body and message
 * pattern are read from the constraint on every call, and the language is fixed. The plugin ID,
 * status code and namespace URIs come from the constructor.
 */
package de.jalveno.medini.validation.dynamic;

import PrideRen.Constraint;

import de.jalveno.medini.validation.util.ConstraintUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.service.IParameterizedConstraintDescriptor;

/**
 * Describes a constraint of the constraints model to EMF Validation, in the language of MediniOCLConstraintParser.
 */
public class OCLConstraintDescriptor implements IParameterizedConstraintDescriptor {

	private final String pluginId;

	private final Constraint constraint;

	private final int statusCode;

	private final String[] namespaceUris;

	public OCLConstraintDescriptor(String pluginId, Constraint constraint, int statusCode, String[] namespaceUris) {
		this.pluginId = pluginId;
		this.constraint = constraint;
		this.statusCode = statusCode;
		this.namespaceUris = namespaceUris;
	}

	public String getLanguage() {
		return "MediniOCL";
	}

	public String getId() {
		return constraint.getId();
	}

	public String getPluginId() {
		return pluginId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return constraint.getBody();
	}

	public String getMessagePattern() {
		return constraint.getMessage();
	}

	public boolean targetsTypeOf(EObject eObject) {
		// The context path is resolved anew on each call, and only against the provider's
		// namespace URIs. An unknown context gives null, so the constraint targets no element.
		EClass context = ConstraintUtils.findClass(constraint.getContext(), namespaceUris);
		return context != null && context.isInstance(eObject);
	}

	public Constraint getConstraint() {
		return constraint;
	}

	/** The workspace project named by the constraint's scope, null when it has none. */
	public IProject getScope() {
		String scope = constraint.getScope();
		// The handle is made from the name alone, so it can name a project that does not exist in
		// the workspace.
		return scope == null ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(scope);
	}
}
