/*
 * Guice module that makes Xtext use the GpioCfg code generator and its output configuration
 * provider in place of the defaults.
 */
package com.st.stellar.pinmap.gpiocfg.codeGenerator.runtime;

import com.st.stellar.pinmap.generator.GpioCfgOutputConfigurationProvider;

import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.IOutputConfigurationProvider;
import org.eclipse.xtext.service.AbstractGenericModule;

public class CodeGeneratorRuntimeModule extends AbstractGenericModule {

	/**
	 * AbstractGenericModule finds bind-prefixed methods reflectively, mapping the return type's
	 * interface to the returned class.
	 */
	public Class<? extends IGenerator2> bindIGenerator2() {
		return GpioCfgCodeGenerator.class;
	}

	public Class<? extends IOutputConfigurationProvider> bindIOutputConfigurationProvider() {
		return GpioCfgOutputConfigurationProvider.class;
	}
}
