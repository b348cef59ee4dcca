// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.service;

import java.util.HashMap;
import java.util.Map;

public class ConstraintRegistry {
	private static final ConstraintRegistry INSTANCE = new ConstraintRegistry();

	private final Map<String, IConstraintDescriptor> descriptors = new HashMap<String, IConstraintDescriptor>();

	public static ConstraintRegistry getInstance() {
		return INSTANCE;
	}

	public IConstraintDescriptor getDescriptor(String id) {
		return descriptors.get(id);
	}

	public synchronized void register(IConstraintDescriptor descriptor) throws ConstraintExistsException {
		if (descriptors.containsKey(descriptor.getId())) {
			throw new ConstraintExistsException(descriptor.getId());
		}
		descriptors.put(descriptor.getId(), descriptor);
	}

	public synchronized void unregister(IConstraintDescriptor descriptor) {
		descriptors.remove(descriptor.getId(), descriptor);
	}
}
