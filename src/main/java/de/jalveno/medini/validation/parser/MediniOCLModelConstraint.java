/*
 * Checks one OCL constraint body against EMF objects and turns the result into a validation
 * status. validate hands the target to a query manager that is created on first use. The manager
 * compiles the body into a query for the target's EClass, caching it weakly per class, and runs
 * it, over the static global models when they are set. The OCL processor is built once per
 * instance from the global EPackage registry. Its log writes into a byte buffer, and that buffer's
 * text becomes the exception message when compilation reports errors.
 */
package de.jalveno.medini.validation.parser;

import de.jalveno.emf.qvt.EMFQvtProcessorImpl;
import de.jalveno.medini.qvt.QvtProcessorImpl;
import de.jalveno.medini.qvt.execution.Query;
import de.jalveno.medini.qvt.execution.QueryImpl;

import java.io.ByteArrayOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.oslo.ocl20.synthesis.OclEvaluatorVisitorImpl;

import uk.ac.kent.cs.kmf.util.ILog;
import uk.ac.kent.cs.kmf.util.OutputStreamLog;

/**
 * <p/>
 * <code>
 * 		MediniOCLModelConstraint constraint = new MediniOCLModelConstraint(descriptor);
 * 		MediniOCLModelConstraint.setGLOBAL_MODELS(models);
 * 		IStatus status = constraint.validate(context);
 * 		MediniOCLModelConstraint.setGLOBAL_MODELS(null);
 * </code>
 */
public class MediniOCLModelConstraint<C, CT, CLS, E> implements IModelConstraint {

	private final IConstraintDescriptor descriptor;

	/**
	 * Both the EClass keys and the Query values are held weakly, so a cached query can be
	 * collected and is then recompiled on the next check of that class.
	 */
	private final Map<EClass, Reference<?>/* Query */> queries = new WeakHashMap<EClass, Reference<?>>();

	private QueryManager queryManager;

	private EMFQvtProcessorImpl ocl;

	private ByteArrayOutputStream byteArrayOutputStream;

	/**
	 * Shared by every instance; when non-null, each check runs its query over these models.
	 */
	private static Collection GLOBAL_MODELS = null;

	public MediniOCLModelConstraint(IConstraintDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public static Collection getGLOBAL_MODELS() {
		return GLOBAL_MODELS;
	}

	public static void setGLOBAL_MODELS(Collection global_models) {
		GLOBAL_MODELS = global_models;
	}

	/**
	 * Overwrite this method in a concrete implementation to create an OCL factory for your validation.
	 */
	protected Object createOCLEnvironmentFactory() {
		return null;
	}

	/**
	 * Returns the cached query for the class of the target, creating it if needed.
	 * 
	 * @param target
	 * @return
	 */
	public Query getConstraintCondition(EObject target) {
		Query result = null;
		EClass eClass = target.eClass();
		// A missing entry and a collected reference both leave result null, and both lead to
		// recompilation.
		Reference /* <Query> */reference = queries.get(eClass);
		if (reference != null) {
			result = (Query) reference.get();
		}
		if (result == null) {
			// getOclProcessor() must run first, because it creates byteArrayOutputStream. Clearing
			// the log and buffer makes hasErrors and the message reflect only this createQuery
			// call.
			getOclProcessor().getLog().reset(); // to save memory
			byteArrayOutputStream.reset(); // to save memory
			result = getOclProcessor().createQuery(getDescriptor().getBody(), getContextString(eClass));
			if (getOclProcessor().getLog().hasErrors()) {
				throw new RuntimeException(byteArrayOutputStream.toString());
			}
			queries.put(eClass, new WeakReference<Query>(result));
		}
		return result;
	}

	/**
	 * Prefixes the package chain from innermost outward, e.g. class Port in package comp nested in
	 * sys gives "sys::comp::Port"; a null class gives "OclVoid".
	 */
	public static String getContextString(EClass eClass) {
		String contextClass = "OclVoid"; //$NON-NLS-1$
		if (eClass != null) {
			contextClass = eClass.getName();
			for (EPackage p = eClass.getEPackage(); p != null; p = p.getESuperPackage()) {
				contextClass = p.getName() + "::" + contextClass; //$NON-NLS-1$
			}
			return contextClass;
		}
		return contextClass;
	}

	private synchronized QvtProcessorImpl getOclProcessor() {
		if (ocl == null) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ILog logOcl = new OutputStreamLog(byteArrayOutputStream);
			List<EPackage> packagesToRegister = new ArrayList<EPackage>();
			final ResourceSetImpl rset = new ResourceSetImpl();
			ocl = new EMFQvtProcessorImpl(logOcl);
			// Iterates over a copy of the registry values, so resolving descriptors cannot disturb
			// the loop over the live map.
			for (Object ob : new ArrayList<Object>(EPackage.Registry.INSTANCE.values())) {
				if (ob instanceof EPackage) {
					EPackage p = (EPackage) ob;
					// A top-level package already collected is skipped. Nested packages reached
					// through eAllContents are added without this check.
					if (!packagesToRegister.contains(p)) {
						registerMetaModel(packagesToRegister, p, rset);
						registerMetaModel(packagesToRegister, p.eAllContents(), rset);
					}
				} else if (ob instanceof EPackage.Descriptor) {
					EPackage.Descriptor desc = (EPackage.Descriptor) ob;
					EPackage p = desc.getEPackage();
					if (p != null && !packagesToRegister.contains(p)) {
						registerMetaModel(packagesToRegister, p, rset);
						registerMetaModel(packagesToRegister, p.eAllContents(), rset);
					}
				}
			}
			for (EPackage p : packagesToRegister) {
				ocl.addMetaModel(p);
			}
		}
		return ocl;
	}

	// registers every package returned by the iterator
	protected static void registerMetaModel(List<EPackage> packagesToRegister, Iterator iter, ResourceSet rset) {
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof EPackage) {
				registerMetaModel(packagesToRegister, (EPackage) o, rset);
			}
		}
	}

	/**
	 * Registers the metamodel in the package registry of the resource set and adds it to the packages to register.
	 * 
	 * @param metamodel
	 */
	protected static void registerMetaModel(List<EPackage> packagesToRegister, EPackage metamodel, ResourceSet rset) {
		rset.getPackageRegistry().put(metamodel.getNsURI(), metamodel);
		addMetaModel(packagesToRegister, metamodel);
	}

	protected static void addMetaModel(List<EPackage> packagesToRegister, EPackage metamodel) {
		packagesToRegister.add(metamodel);
	}

	@Deprecated
	public IStatus validate(IValidationContext ctx) {
		final EObject target = ctx.getTarget();
		// Gives the evaluator an empty argument map for this check. The failure message is built
		// from whatever entries it holds afterward.
		OclEvaluatorVisitorImpl.OCL_MESSAGE_ARGS = new HashMap<Integer, Object>();

		try {
			if (getQueryManager().check(target)) {
				return ctx.createSuccessStatus();
			}
	
			// Slot 0 is always the target. Gaps are padded with placeholders, e.g. entries {2: x}
			// give [target, "<argument 1 is not bound>", x].
			ArrayList<Object> messageArgs = new ArrayList<Object>();
			messageArgs.add(target); // argument 0
			for (Map.Entry<Integer, Object> entry : OclEvaluatorVisitorImpl.OCL_MESSAGE_ARGS.entrySet()) {
				Integer index = entry.getKey();
				while (index >= messageArgs.size()) {
					messageArgs.add("<argument " + messageArgs.size() + " is not bound>"); //$NON-NLS-1$
				}
				messageArgs.set(index, entry.getValue());
			}
			return ctx.createFailureStatus(messageArgs.toArray(new Object[0]));
		}
		finally {
			// Runs even when the check throws, so no arguments carry over to the next validation.
			OclEvaluatorVisitorImpl.OCL_MESSAGE_ARGS = null;
		}
	}

	private QueryManager getQueryManager() {
		if (queryManager == null) {
			queryManager = new QueryManager();
		}
		return queryManager;
	}

	private final class QueryManager {

		private final boolean isOldStyle;

		QueryManager() {
			// True when createOCLEnvironmentFactory returns null, which the base implementation
			// always does.
			isOldStyle = createOCLEnvironmentFactory() == null;
		}

		// uses the global models for the query if they are set
		boolean check(EObject target) {
			Query query = getConstraintCondition(target);
			// With no global models, the query is checked without setting models.
			if (GLOBAL_MODELS != null) {
				((QueryImpl) query).setModels(GLOBAL_MODELS);
			}
			return query.check(target);
		}
	}

	public IConstraintDescriptor getDescriptor() {
		return descriptor;
	}

}
