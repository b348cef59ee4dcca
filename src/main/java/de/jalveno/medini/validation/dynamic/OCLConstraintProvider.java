package de.jalveno.medini.validation.dynamic;

import PrideRen.Constraint;

import de.jalveno.medini.util.eclipse.core.MediniExceptionUtil;
import de.jalveno.medini.validation.util.ConstraintProviderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.model.CategoryManager;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.AbstractConstraintProvider;
import org.eclipse.emf.validation.service.ConstraintExistsException;
import org.eclipse.emf.validation.service.ConstraintRegistry;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Loads the working constraint model from the metadata. If an error occurs, it copies the default model into the
 * metadata. Constraints from the source model will be added to the constraint provider without having been added to
 * plugin.xml.
 */
public class OCLConstraintProvider extends AbstractConstraintProvider implements IMediniConstraintProvider {

	private static final String E_OCL = "ocl";

	private static final String A_PATH_DEFAULT = "defaultConstraints";

	private static final String A_PATH_WORKING = "workingConstraints";

	private static final String A_CATEGORY = "category";

	/**
	 * Shared by all provider instances and filled by parseConstraints with one provider per
	 * category. If two providers name the same category, the later one replaces the earlier.
	 * addConstraint, removeConstraint, reloadAll and saveAll work through this map, so they can be
	 * called on any provider instance.
	 */
	public static Map<Category, OCLConstraintProvider> categoryToProvider = new HashMap<Category, OCLConstraintProvider>();

	private List<OCLConstraintDescriptor> contraintDescriptors = new ArrayList<OCLConstraintDescriptor>();

	private String pluginID;

	/**
	 * Holds this provider's loaded constraint models. addConstraint and removeConstraint edit only
	 * the resource at index 0.
	 */
	private ResourceSet resourceSet = new ResourceSetImpl();

	/**
	 * Stores which file URIs have to be used for saving a resource. Note that a file in the metadata only exists after
	 * it has been created. To be saved the first time, a resource needs to store the URI to the default working
	 * constraints file first.
	 */
	private Map<URI, URI> uriIfModified = new HashMap<URI, URI>();

	public OCLConstraintProvider() {
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		super.setInitializationData(config, propertyName, data);
		String categoryID = config.getAttribute(A_CATEGORY);
		Category category = CategoryManager.getInstance().getCategory(categoryID);
		Bundle contributor = Platform.getBundle(config.getDeclaringExtension().getNamespaceIdentifier());
		pluginID = contributor.getSymbolicName();

		IConfigurationElement oclElements[] = config.getChildren(E_OCL);
		for (IConfigurationElement element : oclElements) {
			String pathWorking = element.getAttribute(A_PATH_WORKING);
			String pathDefault = element.getAttribute(A_PATH_DEFAULT);
			// An ocl element is skipped without any message unless both paths are given and
			// non-empty.
			if (pathWorking != null && pathWorking.length() > 0 && pathDefault != null && pathDefault.length() > 0) {
				parseConstraints(category, mapMetadataURI(URI.createURI(pathWorking)), URI.createURI(pathDefault));
			}
		}
	}

	public static URI mapMetadataURI(URI uri) {
		// maps a metadata URI (first segment: plugin id) to a file URI in that plugin's state location
		if ("metadata".equals(uri.scheme())) {
			String pluginId = uri.segment(0);
			Bundle bundle = Platform.getBundle(pluginId);
			// The state location is created if it does not exist yet. The segments after the
			// plugin id are appended below it as a relative path.
			IPath path = InternalPlatform.getDefault().getStateLocation(bundle, true);
			for (int i = 1; i < uri.segmentCount(); i++) {
				path = path.append(uri.segment(i));
			}
			return URI.createURI("file:/" + path.toFile().getAbsolutePath());
		} else {
			return uri;
		}
	}

	private void parseConstraints(Category category, URI fileURI, URI defaultPath) {

		// The "*" key maps every file extension to XMI, so constraint files load whatever their
		// extension is.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

		Resource resource = null;

		// try to load the constraint model from the metadata directory
		try {
			// Loading happens in a separate resource set. The resource joins resourceSet only if
			// the load succeeds.
			resource = new ResourceSetImpl().getResource(fileURI, true);
			resourceSet.getResources().add(resource);
			resource.setTrackingModification(true);
		} catch (Exception e) {
			// if the load did not work, the file is not available yet
			// so instead, load the default file; it is saved to the metadata directory later
			try {
				resource = new ResourceSetImpl().getResource(defaultPath, true);
				resourceSet.getResources().add(resource);
				// The default model keeps its default URI until it is first saved. saveModels then
				// looks up this entry and redirects the write to the metadata file, so the default
				// file is never overwritten.
				uriIfModified.put(defaultPath, fileURI);
				resource.setTrackingModification(true);
			} catch (Exception e1) {
				// The empty model already carries the metadata URI, so it needs no entry in
				// uriIfModified.
				resource = resourceSet.createResource(fileURI);
				resource.setTrackingModification(true);
				MediniExceptionUtil.logWarning("Cannot copy constraints model file from " + defaultPath + " to " + fileURI + ", created an empty constraints model file instead!", "de.jalveno.medini.validation"); //$NON-NLS-1$
			}
		}

		categoryToProvider.put(category, this);
		ConstraintProviderService.INSTANCE.registerProvider(category, this);

		// first get the model constraints before accessing the resources directly
		// this constraints collection is shared for all resources
		getConstraints();
		addConstraintsFromResource(category, resource);
	}

	private void addConstraintsFromResource(Category category, Resource resource) {
		for (EObject eObj : resource.getContents()) {
			if (eObj instanceof Constraint) {
				addConstraintInternal(category, (Constraint) eObj);
			}
		}
	}

	/**
	 * Each resource is saved on its own, so one failure does not stop the rest. When showError is
	 * false, failures are not logged.
	 */
	private void saveModels(boolean showError) {
		for (Resource resource : resourceSet.getResources()) {
			try {
				if (resource.isModified()) {
					// The lookup uses the current URI. After setURI the key no longer matches, so
					// the redirect happens only once.
					URI newUri = uriIfModified.get(resource.getURI());
					if (newUri != null) {
						resource.setURI(newUri);
					}
					resource.save(Collections.emptyMap());
				}
			} catch (Throwable e) {
				if (showError) {
					MediniExceptionUtil.logMediniException("Cannot save constraints model", e, "de.jalveno.medini.validation");
				}
			}
		}
	}

	private boolean addConstraintInternal(Category category, Constraint constraint) {
		OCLConstraintDescriptor descriptor = new OCLConstraintDescriptor(pluginID, constraint, -1, getNamespaceUris());
		try {
			// Registration comes first. On a duplicate ID nothing is added to the category or the
			// lists, and false is returned.
			ConstraintRegistry.getInstance().register(descriptor);
		} catch (ConstraintExistsException e) {
			MediniExceptionUtil.logMediniException(e.getMessage(), e, "de.jalveno.medini.validation");
			// The dialog runs later on the UI thread, because Display.getCurrent() has an active
			// shell only there.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Error adding OCL constraint", "You cannot add a constraint with the same ID", new Status(IStatus.ERROR, pluginID, e.getMessage()));
				}
			});
			return false;
		}

		category.addConstraint(descriptor);
		contraintDescriptors.add(descriptor);
		getConstraints().add(createModelConstraintProxy(descriptor));
		return true;
	}

	/**
	 * This undoes addConstraintInternal. getModelConstraint finds the proxy by identity with the
	 * descriptor.
	 */
	private void removeConstraintInternal(Category category, OCLConstraintDescriptor descriptor) {
		contraintDescriptors.remove(descriptor);
		category.removeConstraint(descriptor);
		getConstraints().remove(getModelConstraint(descriptor));
		ConstraintRegistry.getInstance().unregister(descriptor);
	}

	private IModelConstraint getModelConstraint(OCLConstraintDescriptor constraint) {
		for (IModelConstraint modelConstraint : getConstraints()) {
			if (modelConstraint.getDescriptor() == constraint) {
				return modelConstraint;
			}
		}
		return null;
	}

	/**
	 * scope is ignored. Returns the first descriptor with a matching ID, or null if there is none.
	 */
	public OCLConstraintDescriptor getConstraintWithID(EObject scope, String id) {
		for (OCLConstraintDescriptor descriptor : contraintDescriptors) {
			if (descriptor.getId().equals(id)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Delegates to the provider registered for the category, not to this instance. The constraint
	 * enters the first resource only after registration succeeded. Nothing is saved here.
	 */
	public boolean addConstraint(EObject scope, Category category, Constraint constraint) {
		OCLConstraintProvider provider = categoryToProvider.get(category);
		if (provider.addConstraintInternal(category, constraint)) {
			provider.resourceSet.getResources().get(0).getContents().add(constraint);
			return true;
		}
		return false;
	}

	public void removeConstraint(EObject scope, Category category, String id, boolean doSave) {
		OCLConstraintProvider provider = categoryToProvider.get(category);
		OCLConstraintDescriptor descriptor = provider.getConstraintWithID(scope, id);
		provider.removeConstraintInternal(category, descriptor);
		provider.resourceSet.getResources().get(0).getContents().remove(descriptor.getConstraint());
		if (doSave) {
			provider.saveModels(true);
		}
	}

	public void reloadAll(EObject scope) throws IOException {
		for (Map.Entry<Category, OCLConstraintProvider> providerEntry : categoryToProvider.entrySet()) {
			OCLConstraintProvider provider = providerEntry.getValue();
			Category category = providerEntry.getKey();
			// remove old contraints from internal list only, otherwise the file is modified and save
			for (OCLConstraintDescriptor descriptor : new ArrayList<OCLConstraintDescriptor>(provider.contraintDescriptors)) {
				provider.removeConstraintInternal(category, descriptor);
			}
			for (Resource resource : provider.resourceSet.getResources()) {
				// Only modified resources are reread from disk. Unmodified ones register their
				// in-memory contents again.
				if (resource.isModified()) {
					resource.unload();
					resource.load(Collections.emptyMap());
				}
				provider.addConstraintsFromResource(category, resource);
			}
		}
	}

	public void saveAll(EObject scope) throws IOException {
		for (Map.Entry<Category, OCLConstraintProvider> providerEntry : categoryToProvider.entrySet()) {
			providerEntry.getValue().saveModels(true);
		}
	}

	public void activateDynamicConstraints(Set<EObject> scope) {
		// a batch validation of the given elements picks up the registered constraints
		try {
			IBatchValidator validator = (IBatchValidator) ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH);
			validator.validate(scope);
		} catch (Exception e) {
			// ignore any problems here, the actual validation call will show them as well
		}
	}

}
