package de.jalveno.medini.qvt.execution;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ocl.EvaluationEnvironment;
import org.eclipse.ocl.ecore.OCL;
import org.eclipse.ocl.ecore.OCLExpression;
import org.oslo.ocl20.synthesis.OclEvaluatorVisitorImpl;

/**
 * Evaluates an Eclipse OCL expression through the OSLO evaluator. allInstances() ranges over the models given by
 * setModels, else over the contents of the target's resource.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class QueryImpl implements Query {

	private final OCL ocl;

	private final OCLExpression expression;

	private Collection<?> models;

	public QueryImpl(OCL ocl, OCLExpression expression) {
		this.ocl = ocl;
		this.expression = expression;
	}

	/** Resources, resource sets or model elements whose contents make up the extents. */
	public void setModels(Collection<?> models) {
		this.models = models;
	}

	public boolean check(EObject target) {
		EvaluationEnvironment env = ocl.getEnvironment().getFactory().createEvaluationEnvironment();
		env.add("self", target);
		// Without models, the extents come from the environment for the target. With models, each
		// type's extent is computed on first use and kept for the rest of this check only.
		Map extents = models == null ? env.createExtentMap(target) : new HashMap<Object, Set<Object>>() {
			@Override
			public Set<Object> get(Object type) {
				return computeIfAbsent(type, t -> {
					Set<Object> extent = new HashSet<Object>();
					// Resolves proxies while walking; a model entry may be a resource, a resource
					// set or an element.
					for (Iterator<?> it = EcoreUtil.getAllContents(models, true); it.hasNext();) {
						Object o = it.next();
						if (((EClassifier) t).isInstance(o)) {
							extent.add(o);
						}
					}
					return extent;
				});
			}
		};
		// Any result but Boolean true counts as failure, null included.
		return Boolean.TRUE.equals(new OclEvaluatorVisitorImpl(ocl.getEnvironment().getFactory().createEvaluationVisitor(ocl.getEnvironment(), env, extents)).visitExpression(expression));
	}
}
