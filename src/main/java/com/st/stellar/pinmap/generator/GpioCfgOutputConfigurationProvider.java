package com.st.stellar.pinmap.generator;

import java.util.Set;

import org.eclipse.xtext.generator.IFileSystemAccess;
import org.eclipse.xtext.generator.IOutputConfigurationProvider;
import org.eclipse.xtext.generator.OutputConfiguration;

/**
 * The generator's outputs: the default one, where headers are written, and "GpioCfgCode", whose
 * directory is used when the pin settings name no output folder.
 */
public class GpioCfgOutputConfigurationProvider implements IOutputConfigurationProvider {

	@Override
	public Set<OutputConfiguration> getOutputConfigurations() {
		return Set.of(create(IFileSystemAccess.DEFAULT_OUTPUT), create("GpioCfgCode"));
	}

	private static OutputConfiguration create(String name) {
		OutputConfiguration configuration = new OutputConfiguration(name);
		configuration.setOutputDirectory("./src-gen");
		configuration.setCreateOutputDirectory(true);
		return configuration;
	}
}
