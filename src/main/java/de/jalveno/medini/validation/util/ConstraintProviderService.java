package de.jalveno.medini.validation.util;

import de.jalveno.medini.validation.dynamic.IMediniConstraintProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;

/** 
 * For handling multiple registered constraint providers 
 */
public class ConstraintProviderService {

    /* singleton */
    public static ConstraintProviderService INSTANCE = new ConstraintProviderService();
    /**
     * Private so that INSTANCE stays the only instance created inside this class.
     */
    private ConstraintProviderService(){}
    
    /**
     * Static and shared by all callers; registering a category again replaces its earlier
     * provider, and a category maps to at most one provider.
     */
    public static Map<Category, IMediniConstraintProvider> categoryToProvider = 
        new HashMap<Category, IMediniConstraintProvider>();
    
    /**
     * A category counts as dynamic only while a non-null provider is registered for it.
     */
    public boolean isDynamicCategory(Category category){
    	if(categoryToProvider.get(category)!=null){
    		return true;
    	}
    	return false;
    }
    
    public void registerProvider(Category category, IMediniConstraintProvider provider){
        categoryToProvider.put(category, provider);
    }
    
    public IMediniConstraintProvider getProvider(Category category){
        return categoryToProvider.get(category);
    }
    
    public void saveAll(EObject scope) throws IOException {
        // Stops at the first provider that throws IOException, so later providers are not saved.
        for (IMediniConstraintProvider provider : categoryToProvider.values()) {
            provider.saveAll(scope);
        }
    }
    
    public void reloadAll(EObject scope) throws IOException {
        // As in saveAll, an IOException from one provider skips the remaining providers.
        for (IMediniConstraintProvider provider : categoryToProvider.values()) {
            provider.reloadAll(scope);
        }
    }
    
    /**
     * Validates fresh instances of the classes of the given model instances in batch mode
     * and then lets every registered provider activate its dynamic constraints.
     * @param scope The model instances for which constraints should be activated
     */
    public void activateDynamicConstraints(Set<EObject> scope) {   	
    	// create new instances of the EClasses of the given EObjects
    	Set<EObject> _scope = new HashSet<EObject>();
    	// A null scope validates an empty set but is still passed on unchanged to every provider
    	// below.
    	if (scope != null) {
    		for (EObject eObject : scope) {
    			// Only the EClass is taken from each element; duplicates of a class still yield
    			// separate fresh instances, since new objects never compare equal.
    			_scope.add(EcoreUtil.create(eObject.eClass()));
    		}
    	}
    	// validate created objects
    	IBatchValidator validator = 
    		(IBatchValidator) ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH);
    	// The validation runs before activation and its result is discarded.
    	validator.validate(_scope);
        // activate dynamic constraints
    	for (IMediniConstraintProvider provider : categoryToProvider.values()) {
            // Providers receive the caller's original scope, not the fresh instances.
            provider.activateDynamicConstraints(scope);
        } 
    }
    
}
