// Stand-in for EMF Validation (not served in this version): the members this project calls.
package org.eclipse.emf.validation.xml;

import org.eclipse.emf.validation.service.IConstraintDescriptor;

/** A constraint declared in a plugin.xml: its body is the element's text. */
public interface IXmlConstraintDescriptor extends IConstraintDescriptor {
}
