/*
 * Gives EMF validation a way to build OCL constraints. Both parse methods take a descriptor, one
 * XML-declared and one parameterized, and wrap it in a new MediniOCLModelConstraint without
 * reading its body, so OCL compilation is put off until the constraint first checks a target.
 */
package de.jalveno.medini.validation.parser;

import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.IParameterizedConstraintDescriptor;
import org.eclipse.emf.validation.service.IParameterizedConstraintParser;
import org.eclipse.emf.validation.xml.ConstraintParserException;
import org.eclipse.emf.validation.xml.IXmlConstraintDescriptor;
import org.eclipse.emf.validation.xml.IXmlConstraintParser;

public class MediniOCLConstraintParser implements IXmlConstraintParser, IParameterizedConstraintParser {

	public MediniOCLConstraintParser() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.emf.validation.xml.IXmlConstraintParser#parseConstraint(org.eclipse.emf.validation.xml.IXmlConstraintDescriptor)
	 */
	public IModelConstraint parseConstraint(IXmlConstraintDescriptor descriptor) throws ConstraintParserException {
		return new MediniOCLModelConstraint(descriptor);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.emf.validation.service.IParameterizedConstraintParser#parseConstraint(org.eclipse.emf.validation.service.IParameterizedConstraintDescriptor)
	 */
	public IModelConstraint parseConstraint(IParameterizedConstraintDescriptor descriptor) throws ConstraintParserException {
		// Each call returns a fresh constraint, so two parsed descriptors never share cached
		// queries or an OCL processor.
		return new MediniOCLModelConstraint(descriptor);
	}
}
