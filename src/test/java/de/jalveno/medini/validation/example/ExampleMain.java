package de.jalveno.medini.validation.example;

import de.jalveno.medini.validation.Host;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.ModelValidationService;

/**
 * Boots the host on target/workspace, validates the model file given as the argument (default: the sample) against
 * the example's constraints and prints one line per status.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		// Keeps the workspace under target, so repeated runs reuse it.
		Host.start(new File("target/workspace"));
		try {
			validate(new File(args.length > 0 ? args[0] : "example/sample.xmi"));
		} finally {
			Host.stop();
		}
		// Exits explicitly, as threads left by the framework or the platform could otherwise keep
		// the JVM alive.
		System.exit(0);
	}

	private static void validate(File file) {
		Resource model = new ResourceSetImpl().getResource(URI.createFileURI(file.getAbsolutePath()), true);
		IStatus result = ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH).validate(model.getContents());
		for (IStatus status : result.getChildren()) {
			System.out.println((status.isOK() ? "OK    " : "ERROR ") + ((ConstraintStatus) status).getConstraint().getDescriptor().getId() + " " + status.getMessage());
		}
	}
}
