// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.model;

import java.util.HashMap;
import java.util.Map;

public class CategoryManager {
	private static final CategoryManager INSTANCE = new CategoryManager();

	private final Map<String, Category> categories = new HashMap<String, Category>();

	public static CategoryManager getInstance() {
		return INSTANCE;
	}

	/** The category with that ID, created on the first request. */
	public synchronized Category getCategory(String id) {
		return categories.computeIfAbsent(id, k -> new Category());
	}
}
