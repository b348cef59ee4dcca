/*
 * Builds the constraints metamodel in code when the class loads: one package holding one class
 * with five String attributes, added in the order id, context, body, message, scope. Its factory
 * returns a Constraint for any requested EClass, so EcoreUtil.create(CONSTRAINT) yields an object
 * whose getters read these features by name.
 */
package PrideRen;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The constraints model: one class, Constraint, with the String attributes id, context, body, message and scope.
 * The plugin.xml registers eINSTANCE under eNS_URI (generated_package).
 */
public class PrideRenPackage {

	public static final String eNS_URI = "http://www.jalveno.de/medini/PrideRen";

	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	public static final EClass CONSTRAINT = EcoreFactory.eINSTANCE.createEClass();

	static {
		eINSTANCE.setName("PrideRen");
		eINSTANCE.setNsPrefix("PrideRen");
		eINSTANCE.setNsURI(eNS_URI);
		CONSTRAINT.setName("Constraint");
		// This order fixes the feature indices 0 to 4, and ValidationTest.constraint sets its
		// values by index.
		for (String name : new String[] { "id", "context", "body", "message", "scope" }) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName(name);
			attribute.setEType(EcorePackage.Literals.ESTRING);
			CONSTRAINT.getEStructuralFeatures().add(attribute);
		}
		eINSTANCE.getEClassifiers().add(CONSTRAINT);
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return new Constraint();
			}
		});
	}
}
