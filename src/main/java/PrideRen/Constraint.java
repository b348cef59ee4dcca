package PrideRen;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * An OCL constraint: its ID, its context as a "::" type path, its body, its message pattern and the name of the
 * workspace project it is limited to (none when unset).
 */
public class Constraint extends DynamicEObjectImpl {

	public Constraint() {
		super(PrideRenPackage.CONSTRAINT);
	}

	public String getId() {
		return get("id");
	}

	public String getContext() {
		return get("context");
	}

	public String getBody() {
		return get("body");
	}

	public String getMessage() {
		return get("message");
	}

	public String getScope() {
		return get("scope");
	}

	/**
	 * The names must match the attributes declared in PrideRenPackage; an attribute that was never
	 * set reads as null.
	 */
	private String get(String name) {
		return (String) eGet(eClass().getEStructuralFeature(name));
	}
}
