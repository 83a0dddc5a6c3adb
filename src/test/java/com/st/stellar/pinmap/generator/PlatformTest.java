/*
 * Starts Equinox in this JVM with every class-path entry whose manifest names a bundle, then
 * creates a workspace project over a folder of copied examples and runs Main on a
 * platform:/resource URI. getBundle lets FrameworkUtil map classes loaded from the class path to
 * the installed bundles, using the two maps that the test fills before and after startup. The
 * header must then exist as a workspace file, and its version line carries the running bundle's
 * qualifier.
 */
package com.st.stellar.pinmap.generator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Boots an Eclipse platform from the class path's bundles and runs the generator in a workspace
 * project. Surefire gives this class a JVM of its own: the platform boots once per JVM.
 */
public class PlatformTest implements FrameworkUtilHelper {

	/**
	 * Each name must match an installed bundle's symbolic name: otherwise bundles.get returns null
	 * and start throws a NullPointerException.
	 */
	private static final List<String> START_ORDER = List.of("org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.eclipse.core.filesystem", "org.eclipse.core.expressions", "org.eclipse.core.resources",
			"com.st.stellar.pinmap.gpiocfg");

	/** Class path location to symbolic name, and symbolic name to installed bundle. */
	private static final Map<String, String> names = new HashMap<>();
	/**
	 * Static, so the helper instance that the framework creates sees the entries this test
	 * instance adds.
	 */
	private static final Map<String, Bundle> bundles = new HashMap<>();

	/** Answers FrameworkUtil.getBundle for classes that the class path loaded. */
	@Override
	public Optional<Bundle> getBundle(Class<?> type) {
		// The code source can be null, and such a class then maps to no bundle.
		CodeSource source = type.getProtectionDomain().getCodeSource();
		String name = source == null ? null : names.get(source.getLocation().toString());
		return Optional.ofNullable(name == null ? null : bundles.get(name));
	}

	@Test
	void generatesIntoARefreshedWorkspaceProject(@TempDir Path tmp) throws Exception {
		StringBuilder osgiBundles = new StringBuilder();
		for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			String name = new Manifest(url.openStream()).getMainAttributes().getValue("Bundle-SymbolicName");
			// A manifest at jar:file:/lib/a.jar!/META-INF/MANIFEST.MF gives file:/lib/a.jar, the
			// form in which a code source reports that jar.
			String location = url.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", "");
			// The framework bundle and JUnit are left out of the install list, and the symbolic
			// name can carry directives after a semicolon.
			if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.contains("junit")) {
				names.put(location, name.split(";")[0].trim());
				// A reference: location installs the bundle in place instead of copying it into
				// the configuration area.
				osgiBundles.append(osgiBundles.length() == 0 ? "" : ",").append("reference:").append(location);
			}
		}
		// The instance area becomes the workspace location, and boot delegation lets bundles load
		// any class from the parent class loader.
		EclipseStarter.setInitialProperties(Map.of("osgi.instance.area", tmp.resolve("workspace").toUri().toString(),
				"osgi.configuration.area", tmp.resolve("configuration").toUri().toString(),
				"org.osgi.framework.bootdelegation", "*", "osgi.parentClassloader", "fwk",
				"osgi.bundles", osgiBundles.toString()));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle bundle : context.getBundles()) {
			bundles.put(bundle.getSymbolicName(), bundle);
		}
		// Lazy activation never fires with boot delegation, so the bundles are started by hand.
		for (String name : START_ORDER) {
			bundles.get(name).start();
			if (name.equals("org.eclipse.core.jobs")) {
				// Suspended as soon as its bundle starts, so no scheduled job runs until resume at
				// the end.
				Job.getJobManager().suspend();
			}
		}

		Path folder = tmp.resolve("demo");
		Files.createDirectories(folder);
		MainTest.copyExamples(folder, "", "", "");
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject("demo");
		IProjectDescription description = workspace.newProjectDescription("demo");
		description.setLocation(IPath.fromOSString(folder.toString()));
		project.create(description, null);
		project.open(null);
		// The trailing slash makes paths under platform:/resource/demo/ resolve to files inside
		// the folder.
		EcorePlugin.getPlatformResourceMap().put("demo", URI.createFileURI(folder + "/"));
		IFile header = project.getFile("inc/board_x.h");
		assertFalse(header.exists());

		new Main().generate(URI.createPlatformResourceURI("/demo/board_x.gpiocfg", true), folder.toFile());

		// IFile.exists checks the workspace tree rather than the disk, so this passes only if the
		// workspace learned of the written file.
		assertTrue(header.exists());
		String h = Files.readString(folder.resolve("inc/board_x.h"));
		assertTrue(h.contains("* USING com.st.stellar.pinmap.gpiocfg, Version 1.0.0.qualifier\n"));
		Job.getJobManager().resume();
		EclipseStarter.shutdown();
	}
}
