package com.st.stellar.pinmap.generator;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.gpio.gpioDsl.GpioDslPackage;
import com.st.stellar.pinmap.gpioCfg.GpioCfgPackage;
import com.st.stellar.pinmap.gpiocfg.codeGenerator.runtime.CodeGeneratorRuntimeModule;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IFileSystemAccess;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.IOutputConfigurationProvider;
import org.eclipse.xtext.generator.JavaIoFileSystemAccess;
import org.eclipse.xtext.generator.OutputConfiguration;
import org.eclipse.xtext.parser.IEncodingProvider;
import org.eclipse.xtext.util.Modules2;
import org.spiritconsorsium.xml.spiritmodel.Spirit.SpiritPackage;

/**
 * Runs the generator outside Eclipse on pin configuration files (XMI, rooted at a
 * PinConfiguration). Each file's folder stands in for the Eclipse project.
 */
public class Main {

	final Injector injector;

	public Main() {
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		GpioCfgPackage.eINSTANCE.eClass();
		GpioDslPackage.eINSTANCE.eClass();
		SpiritPackage.eINSTANCE.eClass();
		// The bindings that a language's runtime module supplies and CodeGeneratorRuntimeModule lacks.
		injector = Guice.createInjector(Modules2.mixin(new CodeGeneratorRuntimeModule(), binder -> {
			binder.bind(ResourceSet.class).to(ResourceSetImpl.class);
			binder.bind(IEncodingProvider.class).to(IEncodingProvider.Runtime.class);
		}));
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: Main <configuration.gpiocfg>...");
			System.exit(1);
		}
		Main main = new Main();
		for (String arg : args) {
			File file = new File(arg).getAbsoluteFile();
			main.generate(URI.createFileURI(file.getPath()), file.getParentFile());
		}
	}

	/**
	 * Generates the header of one configuration. The output directories are relative to the
	 * project folder; only the default output, where files are written, is resolved against it,
	 * because the generator reads the others as project-relative names.
	 */
	public void generate(URI uri, File projectFolder) {
		JavaIoFileSystemAccess fsa = injector.getInstance(JavaIoFileSystemAccess.class);
		for (OutputConfiguration output : injector.getInstance(IOutputConfigurationProvider.class).getOutputConfigurations()) {
			if (output.isCreateOutputDirectory()) {
				new File(projectFolder, output.getOutputDirectory()).mkdirs();
			}
			fsa.getOutputConfigurations().put(output.getName(), output);
		}
		OutputConfiguration root = fsa.getOutputConfigurations().get(IFileSystemAccess.DEFAULT_OUTPUT);
		fsa.setOutputPath(new File(projectFolder, root.getOutputDirectory()).getPath());
		Resource resource = injector.getInstance(ResourceSet.class).getResource(uri, true);
		injector.getInstance(IGenerator2.class).doGenerate(resource, fsa, new GeneratorContext());
	}
}
