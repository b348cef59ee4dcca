package de.jalveno.medini.validation.util;

import PrideRen.Constraint;

import de.jalveno.medini.validation.dynamic.IMediniConstraintProvider;
import de.jalveno.medini.validation.dynamic.OCLConstraintDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

/** 
 * Utilities for handling with constraint providers
 */
public class ConstraintUtils {

	/**
     * Find the specified type in the given namespaces
     * @param typeName ::-separated name of the type to find
     * @param namespaceUris feasible namespace URIs for the type
     * @return <code>null</code> if the specified type was not found
     */
    public static EClass findClass(String typeName, String[] namespaceUris) {
        // Turns an OCL-style path into dotted form, e.g. "pkg::Sub::Cls" becomes "pkg.Sub.Cls"; a
        // null typeName throws here.
        typeName = typeName.replace("::", ".");
        // Namespaces are tried in the given order and the first match wins, so order matters when
        // two namespaces hold the same name.
        for (String namespaceUri : namespaceUris) {
            EClass targetEClass = ModelValidationService.findClass(namespaceUri, typeName);
            if (targetEClass != null) {
                return targetEClass;
            }
        }
        return null;
    }
    
    /**
     * Find the specified type in the given namespaces
     * @param typeName ::-separated name of the type to find
     * @param namespaceUris feasible namespace URIs for the type
     * @return <code>null</code> if the specified type was not found
     */
    public static EClass findClass(String typeName, List<String> namespaceUris) {
		// A null list throws here; an empty list yields null.
		return findClass(typeName, namespaceUris.toArray(new String[]{}));
	 }
    
    /**
     * For a given constraint category, return the list of EClasses that may
     * be target of a constraint in that category.
     * @return [] if no EClasses found
     */
    public static List<EClass> getTargetsFor(Category category){
    	// Never returns null: an unregistered category or unregistered namespace gives an empty or
    	// partial list.
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	List<EClass> result = new ArrayList<EClass>();
    	if(provider != null){
    		for (String namespaceUri : provider.getNamespaceUris()) {
    			EPackage p = EPackage.Registry.INSTANCE.getEPackage(namespaceUri);
    			if(p != null){
    				// Data types and enums are skipped because only EClass classifiers can be
    				// constraint targets.
    				for (EClassifier c : p.getEClassifiers()) {
    					if(c instanceof EClass){
    					   result.add((EClass) c);
    					}
    				}
    			}
    		}
    		return result;
    	}
    	else {
    		return result; 
    	}
    }
    
    /**
     * Return the registered EPackages for the namespace URIs of the category's provider.
     */
    public static List<EPackage> getMetaModelsFor(Category category){
    	List<EPackage> result = new ArrayList<EPackage>();
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	if(provider != null){
    		for (String namespaceUri : provider.getNamespaceUris()) {
    			// Namespace URIs with no package in the global registry are left out silently.
    			EPackage p = EPackage.Registry.INSTANCE.getEPackage(namespaceUri);
    			if (p != null) {
    				result.add(p);
    			}
    		}
    		return result;
    	}
    	else {
    		return result; 
    	}
    }
    
    /**
     * Return the namespace URIs of the category's provider.
     */
    public static List<String> getNamespaceUrisFor(Category category){
    	List<String> result = new ArrayList<String>();
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	if(provider != null){
    		// Copies into a new list so callers can change the result without touching the
    		// provider.
    		for (String namespaceUri : provider.getNamespaceUris()) {
    		  result.add(namespaceUri);
    		}
    		return result;
    	}
    	else {
    		return result; 
    	}
    }
    
    /**
     * Find a constraint by its id. Delegates to the provider 
     * to which the category is registered.  
     * @return the constraint or null, if not found
     */
    public static Constraint findConstraint(EObject scope, Category category, String id){
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	if(provider != null){
    	    // A null descriptor and an unregistered category both produce null.
    	    OCLConstraintDescriptor constraint = provider.getConstraintWithID(scope, id);
    	    if(constraint!=null){
    	        return constraint.getConstraint();
    	    }
    	}
        return null;
    }
    
    
    /**
     * Add a constraint within a category. Delegates to the provider 
     * to which the category is registered.  
     * @return the provider's result, false if no provider is registered
     */
    public static boolean addConstraint(EObject scope, Category category,
    		PrideRen.Constraint constraint){
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	if(provider != null){
    		return provider.addConstraint(scope, category, constraint);
    	}
        // False also covers an unregistered category, so it cannot be told apart from a refusal by
        // the provider.
        return false;
    }
    
    /**
     * Remove a constraint with a given id within a category. Delegates to the provider
     * to which the category is registered. 
     * @param category The category to which the constraint belongs
     * @param id The id of the constraint to remove
     * @param doSave passed on to the provider
     */
    public static void removeConstraint(EObject scope, Category category, String id, boolean doSave){
    	IMediniConstraintProvider provider = ConstraintProviderService.INSTANCE.getProvider(category);
    	if(provider != null){
    	  // Does nothing when no provider is registered for the category.
    	  provider.removeConstraint(scope, category, id, doSave);
    	}
    }
    
    /**
     * Checks, whether a constraint can successfully be applied in a given scope.
     * An OCL constraint applies only if its scope equals the project of the element's resource.
     */
    public static boolean isValidInScope(IConstraintDescriptor constraint, EObject element){
    	
    	// return true for any non classical constraint
    	if(!(constraint instanceof OCLConstraintDescriptor)){
    		// Descriptors of other kinds carry no scope and apply everywhere.
    		return true;
    	} else if (element == null || element.eResource() == null) {
    		// With no element or resource there is no project to compare, so the constraint is
    		// allowed.
    		return true;
    	}
    	
    	// determine project with a given element
    	// TODO change WorkspaceSynchronizer call to something more dynamically
    	IFile file = WorkspaceSynchronizer.getFile(element.eResource());
    	IProject project = 
    		file == null ? null : file.getProject();
    	// get scope from a classical constraint
    	Object scope = ((OCLConstraintDescriptor)constraint).getScope();
    	// if scope equals the project, the constraint can successfully be applied
    	if(scope != null && scope.equals(project)){
    		// A constraint whose scope is null never applies to an element that has a resource.
    		return true;
    	}
    	
    	return false;
    	
    }    
    
    
}
