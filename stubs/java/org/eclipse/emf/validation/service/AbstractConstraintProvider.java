// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.xml.ConstraintParserException;
import org.eclipse.emf.validation.xml.IXmlConstraintDescriptor;
import org.eclipse.emf.validation.xml.IXmlConstraintParser;

/** A provider of constraints for the packages named by its <package namespaceUri> children. */
public abstract class AbstractConstraintProvider implements IExecutableExtension {
	private final List<IModelConstraint> constraints = new ArrayList<IModelConstraint>();

	private String[] namespaceUris = new String[0];

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		IConfigurationElement[] packages = config.getChildren("package");
		namespaceUris = new String[packages.length];
		for (int i = 0; i < packages.length; i++) {
			namespaceUris[i] = packages[i].getAttribute("namespaceUri");
		}
	}

	public String[] getNamespaceUris() {
		return namespaceUris;
	}

	protected List<IModelConstraint> getConstraints() {
		return constraints;
	}

	/** Adds to the given collection this provider's constraints that target the type of the element. */
	public Collection<IModelConstraint> getBatchConstraints(EObject eObject, Collection<IModelConstraint> result) {
		for (IModelConstraint constraint : constraints) {
			if (constraint.getDescriptor().targetsTypeOf(eObject)) {
				result.add(constraint);
			}
		}
		return result;
	}

	/** A constraint that is parsed by the parser of its descriptor's language on its first validation. */
	protected IModelConstraint createModelConstraintProxy(final IConstraintDescriptor descriptor) {
		return new IModelConstraint() {
			private IModelConstraint delegate;

			public IStatus validate(IValidationContext ctx) {
				if (delegate == null) {
					Object parser = ModelValidationService.parsers.get(((IParameterizedConstraintDescriptor) descriptor).getLanguage());
					try {
						delegate = descriptor instanceof IXmlConstraintDescriptor ? ((IXmlConstraintParser) parser).parseConstraint((IXmlConstraintDescriptor) descriptor)
								: ((IParameterizedConstraintParser) parser).parseConstraint((IParameterizedConstraintDescriptor) descriptor);
					} catch (ConstraintParserException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
				}
				return delegate.validate(ctx);
			}

			public IConstraintDescriptor getDescriptor() {
				return descriptor;
			}
		};
	}
}
