/*
 * Runs the plug-in end to end inside the embedded host. boot starts the framework once and caches
 * the example's dynamic category and Port class. Each test then adds, validates, saves, reloads or
 * removes constraints through ConstraintUtils and ConstraintProviderService. All tests share the
 * framework, the category and the working file, so a test that adds a constraint to the dynamic
 * category removes it again, mostly in a finally block.
 */
package de.jalveno.medini.validation;

import static org.junit.jupiter.api.Assertions.*;

import PrideRen.Constraint;
import PrideRen.PrideRenPackage;

import de.jalveno.medini.validation.dynamic.OCLConstraintProvider;
import de.jalveno.medini.validation.parser.MediniOCLModelConstraint;
import de.jalveno.medini.validation.util.ConstraintProviderService;
import de.jalveno.medini.validation.util.ConstraintUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.model.CategoryManager;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.ConstraintRegistry;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The features of the plug-in, run in the embedded host against the example plug-in. */
class ValidationTest {
	/**
	 * EXAMPLE is the bundle that test providers are contributed under, and it also names the
	 * working file's folder; NS is the example metamodel's namespace URI.
	 */
	static final String EXAMPLE = "de.jalveno.medini.validation.example", NS = "http://www.jalveno.de/example/sys";

	static Category dynamic;

	static EClass portClass;

	@BeforeAll
	static void boot() throws Exception {
		// This must come first: before the host's bundles start, getEPackage(NS) gives null, and
		// getCategory would only create an empty category.
		Host.start(Files.createTempDirectory("workspace").toFile());
		dynamic = CategoryManager.getInstance().getCategory("example.dynamic");
		portClass = (EClass) EPackage.Registry.INSTANCE.getEPackage(NS).getEClassifier("Port");
	}

	@AfterAll
	static void stop() throws Exception {
		Host.stop();
	}

	/**
	 * The port is detached; it belongs to no resource until a test adds it to one.
	 */
	static EObject port(String name, int width) {
		EObject port = EcoreUtil.create(portClass);
		port.eSet(portClass.getEStructuralFeature("name"), name);
		port.eSet(portClass.getEStructuralFeature("width"), width);
		return port;
	}

	/**
	 * The context is always sys::Port, and {0} in the message pattern receives the port name, as
	 * in "Port big fails t.added".
	 */
	static Constraint constraint(String id, String body, String scope) {
		Constraint constraint = (Constraint) EcoreUtil.create(PrideRenPackage.CONSTRAINT);
		Object[] values = { id, "sys::Port", body, "Port {0} fails " + id, scope };
		for (int i = 0; i < values.length; i++) {
			constraint.eSet(PrideRenPackage.CONSTRAINT.getEStructuralFeatures().get(i), values[i]);
		}
		return constraint;
	}

	/** The batch validator's statuses for one element, by constraint ID. */
	static Map<String, IStatus> validate(EObject element) {
		Map<String, IStatus> result = new HashMap<String, IStatus>();
		// There is one child status per evaluated constraint. Constraints that do not target the
		// element have no key in the map.
		for (IStatus status : ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH).validate(List.of(element)).getChildren()) {
			result.put(((ConstraintStatus) status).getConstraint().getDescriptor().getId(), status);
		}
		return result;
	}

	/** Declares a provider as a client plug-in would and lets the registry create it. */
	static Category provider(String category, URI defaultUri, URI workingUri) throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The XML mirrors a plugin.xml extension: one package element for NS and an ocl element
		// naming the default and working model URIs.
		String xml = "<plugin><extension point='org.eclipse.emf.validation.constraintProviders'><constraintProvider class='" + OCLConstraintProvider.class.getName() + "' category='" + category
				+ "'><package namespaceUri='" + NS + "'/><ocl defaultConstraints='" + defaultUri + "' workingConstraints='" + workingUri + "'/></constraintProvider></extension></plugin>";
		// The category string also serves as the contribution's name, and the registry only
		// accepts a run-time contribution with its temporary user token.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes()), ContributorFactoryOSGi.createContributor(Platform.getBundle(EXAMPLE)), false, category, null,
				((ExtensionRegistry) registry).getTemporaryUserToken());
		for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.emf.validation.constraintProviders")) {
			if (category.equals(element.getAttribute("category"))) {
				// Only the elements of this category are instantiated, so providers from earlier
				// calls are not created twice. Creating the provider is what loads its models,
				// which the following assertions rely on.
				element.createExecutableExtension("class");
			}
		}
		return CategoryManager.getInstance().getCategory(category);
	}

	static URI working() {
		// The provider maps the metadata: URI to a file, expected under the workspace's
		// .metadata/.plugins/<bundle ID> folder.
		return OCLConstraintProvider.mapMetadataURI(URI.createURI("metadata:/" + EXAMPLE + "/constraints.xmi"));
	}

	static String read(URI file) throws Exception {
		return Files.readString(Path.of(file.toFileString()));
	}

	@Test
	void startLoadsAndRegistersTheDefaultConstraints() {
		// The same Constraint object has to be reachable through ConstraintUtils, through the
		// provider's descriptor and in the category's descriptor set.
		Constraint constraint = ConstraintUtils.findConstraint(null, dynamic, "example.portWidth");
		assertEquals("sys::Port", constraint.getContext());
		assertSame(constraint, ((OCLConstraintProvider) ConstraintProviderService.INSTANCE.getProvider(dynamic)).getConstraintWithID(null, "example.portWidth").getConstraint());
		assertTrue(dynamic.getConstraints().contains(ConstraintRegistry.getInstance().getDescriptor("example.portWidth")));
	}

	@Test
	void startPrefersTheWorkingModelElseCreatesAnEmptyOne() throws Exception {
		Path dir = Files.createTempDirectory("constraints");
		// The working model is written before the provider exists. Although the default URI points
		// at the example's model, only the working model's single constraint is expected.
		Resource workingModel = new ResourceSetImpl().createResource(URI.createFileURI(dir + "/working.xmi"));
		workingModel.getContents().add(constraint("t.working", "true", null));
		workingModel.save(null);
		Category fromWorking = provider("t.start.working", URI.createFileURI(new File("example/constraints.xmi").getAbsolutePath()), workingModel.getURI());
		assertNotNull(ConstraintUtils.findConstraint(null, fromWorking, "t.working"));
		assertEquals(1, fromWorking.getConstraints().size());

		List<IStatus> log = new ArrayList<IStatus>();
		// The listener has to be in place before the provider is created, because the warning is
		// logged during creation: missing.xmi does not exist and created.xmi does not exist yet.
		Platform.addLogListener((status, plugin) -> log.add(status));
		URI created = URI.createFileURI(dir + "/created.xmi");
		Category empty = provider("t.start.empty", URI.createFileURI(dir + "/missing.xmi"), created);
		assertTrue(log.stream().anyMatch(s -> s.getSeverity() == IStatus.WARNING && s.getMessage().contains("created an empty constraints model")));
		assertTrue(ConstraintUtils.addConstraint(null, empty, constraint("t.created", "true", null)));
		ConstraintProviderService.INSTANCE.saveAll(null);
		assertTrue(read(created).contains("t.created"));
	}

	@Test
	void batchValidationFailsWithMessageArgumentsAndPasses() {
		// Width 0 fails, and the message carries both arguments, the name out and the width 0;
		// width 4 passes.
		assertEquals("Port out has width 0, a port needs a positive width", validate(port("out", 0)).get("example.portWidth").getMessage());
		assertTrue(validate(port("in", 4)).get("example.portWidth").isOK());
	}

	@Test
	void staticXmlConstraintIsEvaluated() {
		IStatus status = validate(port(null, 2)).get("example.portName");
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("A port of width 2 has no name", status.getMessage());
	}

	@Test
	void malformedBodyIsThatConstraintsErrorWithTheParserText() {
		// The misspelt attribute makes parsing fail. validate still returns, and only this
		// constraint's status is an error that carries the parser's text.
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.malformed", "widht > 0", null));
		IStatus status = validate(port("p", 1)).get("t.malformed");
		// The constraint is removed before the asserts, so a failing assert cannot leave it behind
		// for other tests.
		ConstraintUtils.removeConstraint(null, dynamic, "t.malformed", false);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains("widht"), status.getMessage());
	}

	@Test
	void globalModelsMakeAllInstancesRangeOverThem() {
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.global", "sys::System.allInstances()->notEmpty()", null));
		EObject port = port("p", 1);
		// Without global models, no System instance is found for the detached port, so the check
		// fails. Once the sample model is set globally, allInstances finds its System.
		assertFalse(validate(port).get("t.global").isOK());
		MediniOCLModelConstraint.setGLOBAL_MODELS(List.of(new ResourceSetImpl().getResource(URI.createFileURI(new File("example/sample.xmi").getAbsolutePath()), true)));
		try {
			assertTrue(validate(port).get("t.global").isOK());
		} finally {
			// The global models are static state, so they are cleared again in finally.
			MediniOCLModelConstraint.setGLOBAL_MODELS(null);
			ConstraintUtils.removeConstraint(null, dynamic, "t.global", false);
		}
	}

	@Test
	void addedConstraintIsEvaluatedAndADuplicateIdIsRefused() {
		Constraint added = constraint("t.added", "width < 3", null);
		assertTrue(ConstraintUtils.addConstraint(null, dynamic, added));
		IConstraintDescriptor descriptor = ConstraintRegistry.getInstance().getDescriptor("t.added");
		int size = dynamic.getConstraints().size();
		try {
			assertEquals("Port big fails t.added", validate(port("big", 5)).get("t.added").getMessage());
			// the duplicate is logged, then the error dialog needs the workbench, which is not running here
			assertThrows(IllegalStateException.class, () -> ConstraintUtils.addConstraint(null, dynamic, constraint("t.added", "false", null)));
			// After the refused duplicate, the descriptor, the category size and the stored
			// Constraint must all be unchanged.
			assertSame(descriptor, ConstraintRegistry.getInstance().getDescriptor("t.added"));
			assertEquals(size, dynamic.getConstraints().size());
			assertSame(added, ConstraintUtils.findConstraint(null, dynamic, "t.added"));
		} finally {
			ConstraintUtils.removeConstraint(null, dynamic, "t.added", false);
		}
	}

	@Test
	void findConstraintById() {
		// An unknown ID gives null, and so does a category that getCategory creates on demand with
		// no provider behind it.
		assertEquals("sys::System", ConstraintUtils.findConstraint(null, dynamic, "example.systemPorts").getContext());
		assertNull(ConstraintUtils.findConstraint(null, dynamic, "t.unknown"));
		assertNull(ConstraintUtils.findConstraint(null, CategoryManager.getInstance().getCategory("t.none"), "example.systemPorts"));
	}

	@Test
	void removeConstraintWithAndWithoutSave() throws Exception {
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.remove1", "true", null));
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.remove2", "true", null));
		// Both constraints are saved first. Removing t.remove1 without saving changes only memory
		// and the registries, while removing t.remove2 with saving rewrites the file.
		ConstraintProviderService.INSTANCE.saveAll(null);
		ConstraintUtils.removeConstraint(null, dynamic, "t.remove1", false);
		assertNull(ConstraintUtils.findConstraint(null, dynamic, "t.remove1"));
		assertNull(ConstraintRegistry.getInstance().getDescriptor("t.remove1"));
		assertFalse(validate(port("p", 1)).containsKey("t.remove1"));
		assertTrue(read(working()).contains("t.remove1"));
		ConstraintUtils.removeConstraint(null, dynamic, "t.remove2", true);
		// The substring t.remove matches both IDs, so the saved file must have lost both of them.
		assertFalse(read(working()).contains("t.remove"));
	}

	@Test
	void saveAllWritesTheWorkingFileAndKeepsTheDefault() throws Exception {
		// The default model is read before and compared afterwards, to show that saveAll leaves it
		// unchanged.
		String defaultModel = Files.readString(Path.of("example/constraints.xmi"));
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.saved", "true", null));
		ConstraintProviderService.INSTANCE.saveAll(null);
		ConstraintUtils.removeConstraint(null, dynamic, "t.saved", false);
		assertTrue(working().toFileString().endsWith("/.metadata/.plugins/" + EXAMPLE + "/constraints.xmi"));
		assertTrue(read(working()).contains("t.saved"));
		assertEquals(defaultModel, Files.readString(Path.of("example/constraints.xmi")));
		// Saving again after the removal keeps t.saved out of the working file for later tests.
		ConstraintProviderService.INSTANCE.saveAll(null);
	}

	@Test
	void reloadAllRereadsModifiedModels() throws Exception {
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.unsaved", "true", null));
		// reloadAll drops the unsaved addition from the model and from the descriptor registry,
		// and the saved constraint example.portWidth is still evaluated.
		ConstraintProviderService.INSTANCE.reloadAll(null);
		assertNull(ConstraintUtils.findConstraint(null, dynamic, "t.unsaved"));
		assertNull(ConstraintRegistry.getInstance().getDescriptor("t.unsaved"));
		assertFalse(validate(port("out", 0)).get("example.portWidth").isOK());
	}

	@Test
	void activateDynamicConstraints() {
		assertDoesNotThrow(() -> ConstraintProviderService.INSTANCE.activateDynamicConstraints(Set.of(port("p", 0))));
	}

	@Test
	void metamodelLookupsOfACategory() {
		EPackage sys = EPackage.Registry.INSTANCE.getEPackage(NS);
		// The targets are expected in the order System, Port. findClass accepts the URIs either as
		// a List or as an array, and it gives null for a class the package lacks.
		assertEquals(List.of(sys.getEClassifier("System"), portClass), ConstraintUtils.getTargetsFor(dynamic));
		assertEquals(List.of(sys), ConstraintUtils.getMetaModelsFor(dynamic));
		assertEquals(List.of(NS), ConstraintUtils.getNamespaceUrisFor(dynamic));
		assertTrue(ConstraintProviderService.INSTANCE.isDynamicCategory(dynamic));
		// example.static is the category of the XML constraints, so isDynamicCategory is false for
		// it.
		assertFalse(ConstraintProviderService.INSTANCE.isDynamicCategory(CategoryManager.getInstance().getCategory("example.static")));
		assertSame(portClass, ConstraintUtils.findClass("sys::Port", List.of(NS)));
		assertNull(ConstraintUtils.findClass("sys::Socket", new String[] { NS }));
	}

	@Test
	void contextStringsAndFindClassOfNestedPackages() {
		EPackage top = EcoreFactory.eINSTANCE.createEPackage(), nested = EcoreFactory.eINSTANCE.createEPackage();
		EClass part = EcoreFactory.eINSTANCE.createEClass();
		top.setName("top");
		nested.setName("comp");
		nested.setNsURI("urn:t:comp");
		part.setName("Part");
		top.getESubpackages().add(nested);
		nested.getEClassifiers().add(part);
		// findClass is given only the nested package's URI, yet it must still match the full path
		// "top::comp::Part", including the super package. A null classifier gives "OclVoid".
		EPackage.Registry.INSTANCE.put(nested.getNsURI(), nested);
		assertEquals("top::comp::Part", MediniOCLModelConstraint.getContextString(part));
		assertEquals("OclVoid", MediniOCLModelConstraint.getContextString(null));
		assertSame(part, ConstraintUtils.findClass("top::comp::Part", new String[] { NS, nested.getNsURI() }));
	}

	@Test
	void constraintAppliesOnlyInTheProjectOfItsScope() {
		ConstraintUtils.addConstraint(null, dynamic, constraint("t.scoped", "true", "P1"));
		// The descriptor is captured before the removal, so the scope checks below run on it
		// without the constraint taking part in validation.
		IConstraintDescriptor scoped = ConstraintRegistry.getInstance().getDescriptor("t.scoped");
		ConstraintUtils.removeConstraint(null, dynamic, "t.scoped", false);
		EObject inP1 = port("a", 1), inP2 = port("b", 1), outside = port("c", 1);
		// The first segment of a platform resource URI is the project. P1 matches the scope and P2
		// does not, nor does a file: URI outside the workspace.
		new ResourceSetImpl().createResource(URI.createPlatformResourceURI("/P1/a.xmi", true)).getContents().add(inP1);
		new ResourceSetImpl().createResource(URI.createPlatformResourceURI("/P2/b.xmi", true)).getContents().add(inP2);
		assertTrue(ConstraintUtils.isValidInScope(scoped, inP1));
		assertFalse(ConstraintUtils.isValidInScope(scoped, inP2));
		new ResourceSetImpl().createResource(URI.createFileURI("/tmp/c.xmi")).getContents().add(outside);
		assertFalse(ConstraintUtils.isValidInScope(scoped, outside));
		// example.portName has no scope, so it is valid in P2 as well.
		assertTrue(ConstraintUtils.isValidInScope(((ConstraintStatus) validate(inP2).get("example.portName")).getConstraint().getDescriptor(), inP2));
	}
}
