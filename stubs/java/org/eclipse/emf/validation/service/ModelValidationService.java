// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.xml.IXmlConstraintDescriptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Holds the parsers and providers of the plug-ins, read when the bundle starts, and runs batch validations. */
public class ModelValidationService {
	private static final String PLUGIN_ID = "org.eclipse.emf.validation";

	private static final ModelValidationService INSTANCE = new ModelValidationService();

	static final Map<String, Object> parsers = new HashMap<String, Object>();

	private final List<AbstractConstraintProvider> providers = new ArrayList<AbstractConstraintProvider>();

	public static ModelValidationService getInstance() {
		return INSTANCE;
	}

	/**
	 * The mode argument is ignored, so this stub always returns a batch validator, while the
	 * library gives a batch or a live validator according to the mode.
	 */
	public IBatchValidator newValidator(EvaluationMode mode) {
		return new IBatchValidator() {
			public IStatus validate(Collection<? extends EObject> eObjects) {
				MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Validation", null);
				for (Iterator<?> it = EcoreUtil.getAllContents(eObjects, true); it.hasNext();) {
					EObject target = (EObject) it.next();
					List<IModelConstraint> constraints = new ArrayList<IModelConstraint>();
					// Every constraint a provider hands back is run here, without the
					// client-context bindings and enablement checks that the library applies
					// before it evaluates a constraint.
					for (AbstractConstraintProvider provider : providers) {
						provider.getBatchConstraints(target, constraints);
					}
					for (IModelConstraint constraint : constraints) {
						try {
							result.add(constraint.validate(new Context(target, constraint)));
						} catch (RuntimeException e) {
							result.add(new ConstraintStatus(constraint, IStatus.ERROR, e.getMessage(), e));
						}
					}
				}
				return result;
			}
		};
	}

	/** The class of that name, plain ("Port") or qualified by its package names ("sys.Port"), in the package of the namespace URI. */
	public static EClass findClass(String namespaceUri, String name) {
		EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceUri);
		Iterator<?> it = ePackage == null ? Collections.emptyIterator() : EcoreUtil.getAllContents(Collections.singleton(ePackage), true);
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof EClass) {
				String qualified = ((EClass) o).getName();
				for (EPackage p = ((EClass) o).getEPackage(); p != null; p = p.getESuperPackage()) {
					qualified = p.getName() + "." + qualified;
				}
				if (name.equals(((EClass) o).getName()) || name.equals(qualified)) {
					return (EClass) o;
				}
			}
		}
		return null;
	}

	private static final class Context implements IValidationContext {
		private final EObject target;

		private final IModelConstraint constraint;

		Context(EObject target, IModelConstraint constraint) {
			this.target = target;
			this.constraint = constraint;
		}

		public EObject getTarget() {
			return target;
		}

		public IStatus createSuccessStatus() {
			return new ConstraintStatus(constraint, IStatus.OK, "", null);
		}

		public IStatus createFailureStatus(Object... messageArguments) {
			Object[] args = messageArguments.clone();
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof EObject) {
					EObject eObject = (EObject) args[i];
					EStructuralFeature name = eObject.eClass().getEStructuralFeature("name");
					args[i] = name != null && eObject.eGet(name) != null ? eObject.eGet(name) : eObject.eClass().getName();
				}
			}
			return new ConstraintStatus(constraint, IStatus.ERROR, MessageFormat.format(constraint.getDescriptor().getMessagePattern(), args), null);
		}
	}

	/** A constraint of a plugin.xml: <constraint id lang statusCode><target class/><message/>body</constraint>. */
	private static final class XmlDescriptor implements IXmlConstraintDescriptor, IParameterizedConstraintDescriptor {
		private final IConfigurationElement config;

		private final String[] namespaceUris;

		XmlDescriptor(IConfigurationElement config, String[] namespaceUris) {
			this.config = config;
			this.namespaceUris = namespaceUris;
		}

		public String getId() {
			return config.getAttribute("id");
		}

		public String getPluginId() {
			return config.getDeclaringExtension().getNamespaceIdentifier();
		}

		public int getStatusCode() {
			return Integer.parseInt(config.getAttribute("statusCode"));
		}

		public String getBody() {
			return config.getValue();
		}

		public String getMessagePattern() {
			return config.getChildren("message")[0].getValue();
		}

		public String getLanguage() {
			return config.getAttribute("lang");
		}

		public boolean targetsTypeOf(EObject eObject) {
			for (IConfigurationElement target : config.getChildren("target")) {
				for (String namespaceUri : namespaceUris) {
					EClass eClass = findClass(namespaceUri, target.getAttribute("class"));
					if (eClass != null && eClass.isInstance(eObject)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/** Reads the constraintParsers and constraintProviders extensions. */
	public static class Activator implements BundleActivator {
		public void start(BundleContext context) throws Exception {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			for (IConfigurationElement element : registry.getConfigurationElementsFor(PLUGIN_ID, "constraintParsers")) {
				parsers.put(element.getAttribute("lang"), element.createExecutableExtension("class"));
			}
			for (IConfigurationElement element : registry.getConfigurationElementsFor(PLUGIN_ID, "constraintProviders")) {
				AbstractConstraintProvider provider;
				if (element.getAttribute("class") != null) {
					provider = (AbstractConstraintProvider) element.createExecutableExtension("class");
				} else {
					provider = new AbstractConstraintProvider() {
					};
					provider.setInitializationData(element, null, null);
					for (IConfigurationElement constraints : element.getChildren("constraints")) {
						for (IConfigurationElement constraint : constraints.getChildren("constraint")) {
							provider.getConstraints().add(provider.createModelConstraintProxy(new XmlDescriptor(constraint, provider.getNamespaceUris())));
						}
					}
				}
				INSTANCE.providers.add(provider);
			}
		}

		public void stop(BundleContext context) {
		}
	}
}
