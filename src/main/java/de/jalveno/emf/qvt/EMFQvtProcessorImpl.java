/*
 * Compiles OCL bodies against the metamodels added to a private registry. createQuery looks for
 * the classifier whose "::" path equals the context, parses the body with that classifier as self
 * and wraps the result in a QueryImpl. A metamodel has to be added before any query that names one
 * of its types.
 */
package de.jalveno.emf.qvt;

import de.jalveno.medini.qvt.QvtProcessorImpl;
import de.jalveno.medini.qvt.execution.Query;
import de.jalveno.medini.qvt.execution.QueryImpl;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.ocl.ParserException;
import org.eclipse.ocl.ecore.EcoreEnvironmentFactory;
import org.eclipse.ocl.ecore.OCL;

import uk.ac.kent.cs.kmf.util.ILog;

/**
 * The OCL processor for EMF metamodels: queries are parsed by Eclipse OCL over the added metamodels.
 */
public class EMFQvtProcessorImpl extends QvtProcessorImpl {

	private final EPackage.Registry metaModels = new EPackageRegistryImpl();

	private final OCL ocl = OCL.newInstance(new EcoreEnvironmentFactory(metaModels));

	public EMFQvtProcessorImpl(ILog log) {
		super(log);
	}

	public void addMetaModel(EPackage metaModel) {
		metaModels.put(metaModel.getNsURI(), metaModel);
	}

	@Override
	public Query createQuery(String body, String context) {
		// Only the direct classifiers of each registered package are compared, and the first match
		// wins. The path is built by prepending each enclosing package's name, so Port in comp
		// inside sys gives "sys::comp::Port".
		for (Object metaModel : metaModels.values()) {
			for (EClassifier classifier : ((EPackage) metaModel).getEClassifiers()) {
				String path = classifier.getName();
				for (EPackage p = classifier.getEPackage(); p != null; p = p.getESuperPackage()) {
					path = p.getName() + "::" + path;
				}
				if (path.equals(context)) {
					OCL.Helper helper = ocl.createOCLHelper();
					helper.setContext(classifier);
					try {
						return new QueryImpl(ocl, helper.createQuery(body));
					} catch (ParserException e) {
						getLog().reportError(e.getMessage());
						return null;
					}
				}
			}
		}
		// Reached when no classifier path equals the context, which also covers a null context.
		getLog().reportError("Unknown context " + context);
		return null;
	}
}
