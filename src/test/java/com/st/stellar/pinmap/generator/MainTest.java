/*
 * Tests the standalone generator by copying the example configuration, board and register files
 * into a temporary folder that serves as the project, running Main.generate on it, and checking
 * the header text that comes out. Each test edits at most one example file to steer the generator
 * into one case. One test also runs the generator on an in-memory file system to see the output
 * name and path it picks. PlatformTest reuses copyExamples to fill a workspace project.
 */
package com.st.stellar.pinmap.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.InMemoryFileSystemAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * JUnit gives each test a fresh directory, and Main resolves the output directories against it
	 * as the project folder.
	 */
	@TempDir
	Path project;

	/**
	 * Constructing Main registers the XMI factory for every extension and initialises the EMF
	 * packages, so resources load before any test runs.
	 */
	private final Main main = new Main();

	/** Copies examples/ into a folder, replacing text in one file. */
	static void copyExamples(Path folder, String file, String text, String replacement) throws IOException {
		for (String name : List.of("board_x.gpiocfg", "evb.gpio", "gpio.spirit")) {
			String content = Files.readString(Path.of("examples", name));
			// With file "" no name matches, so all three files are copied unchanged;
			// String.replace changes every occurrence of text, not only the first.
			Files.writeString(folder.resolve(name), name.equals(file) ? content.replace(text, replacement) : content);
		}
	}

	private URI example(String file, String text, String replacement) throws IOException {
		copyExamples(project, file, text, replacement);
		return URI.createFileURI(project.resolve("board_x.gpiocfg").toString());
	}

	private String generate(URI uri, String header) throws IOException {
		main.generate(uri, project.toFile());
		return Files.readString(project.resolve(header));
	}

	@Test
	void writesTheExampleHeader() throws IOException {
		// The empty file name leaves every example unedited.
		String h = generate(example("", "", ""), "inc/board_x.h");
		assertTrue(h.contains("* USING com.st.stellar.pinmap.gpiocfg, Version 1.0.0\n"));
		assertTrue(h.contains("#ifndef _BOARD_X_H_\n#define _BOARD_X_H_\n"));
		assertTrue(h.contains("#endif /* _BOARD_X_H_ */\n"));
		assertTrue(h.contains("#define EVB\t1\n"));
		assertTrue(h.contains("/* Example device family" + " ".repeat(52) + " */\n/* Evaluation board pin map"));
		assertTrue(h.contains("/*\n * User LEDs\n */\n#define LED1 gpio_iopack(GPIO_PORT_B, GPIO_PIN_7) /* PB[7] */\n"));
		assertTrue(h.contains("#define LED2 gpio_iopack(PB8, PB8) /* PB[8] */\n"));
		// The trailing backslashes are padded to one column, so the run of spaces shrinks as the
		// text before it grows.
		assertTrue(h.contains("#define LED1_CFG" + " ".repeat(36) + "\\\n"
				+ "\t(GPIO_MODE_MODER_OUTPUT |" + " ".repeat(23) + "\\\n"
				+ "\t GPIO_MODE_OTYPER_PUSH_PULL |" + " ".repeat(19) + "\\\n"
				+ "\t GPIO_MODE_OSPEEDR_HIGH)\n"));
		// An input data register is read-only, and isSupported rejects read-only registers, so IDR
		// appears nowhere.
		assertFalse(h.contains("IDR"));
		assertTrue(h.contains("#define LED2_CFG" + " ".repeat(36) + "\\\n\t(GPIO_MODE_MODER_OUTPUT)"));
		assertTrue(h.contains("/*--------------------- BUTTON pins definitions ---------------------*/\n"));
		assertTrue(h.contains("/* No register instances for BUTTON */\n"));
		assertTrue(h.contains("/* No IO definition for SPARE */\n"));
		assertTrue(h.contains("__STATIC_INLINE void board_x_init(void) {\n\t\n"
				+ "\t/* LED */\n\tgpio_set_pin_mode(LED1, LED1_CFG);\n\tgpio_set_pin_mode(LED2, LED2_CFG);\n\n"
				+ "\n}\n"));
	}

	@Test
	void withoutOutputFolderWritesToTheGpioCfgCodeDirectory() throws IOException {
		// Dropping the outputFolder attribute makes the generator fall back to the GpioCfgCode
		// output's directory, ./src-gen.
		URI uri = example("board_x.gpiocfg", " outputFolder=\"inc\"", "");
		assertTrue(generate(uri, "src-gen/board_x.h").contains("#define LED1 "));
		assertFalse(Files.exists(project.resolve("inc")));

		InMemoryFileSystemAccess fsa = new InMemoryFileSystemAccess();
		Resource resource = main.injector.getInstance(ResourceSet.class).getResource(uri, true);
		main.injector.getInstance(IGenerator2.class).doGenerate(resource, fsa, new GeneratorContext());
		// The key joins the output name and the file path: the file goes through the default
		// output, climbing out of its directory with ../ and back into the project-relative
		// ./src-gen.
		assertEquals(List.of("DEFAULT_OUTPUT.././src-gen/board_x.h"), List.copyOf(fsa.getAllFiles().keySet()));
	}

	@Test
	void emptyConfigurationsWriteNothing() throws IOException {
		// Neither file has any settings, one having a bare XMI root and the other an empty
		// PinConfiguration, so neither may produce a header.
		Files.writeString(project.resolve("empty.gpiocfg"),
				"<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\"/>");
		Files.writeString(project.resolve("none.gpiocfg"), "<gpioCfg:PinConfiguration xmi:version=\"2.0\""
				+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:gpioCfg=\"com.st.stellar.pinmap.gpioCfg\"/>");
		main.generate(URI.createFileURI(project.resolve("empty.gpiocfg").toString()), project.toFile());
		main.generate(URI.createFileURI(project.resolve("none.gpiocfg").toString()), project.toFile());
		// Files.walk searches subfolders too, so a header written under inc or src-gen would also
		// fail the test.
		try (Stream<Path> files = Files.walk(project)) {
			assertFalse(files.anyMatch(f -> f.toString().endsWith(".h")));
		}
	}

	@Test
	void boardWithoutFamilyDescriptionHasNoBanner() throws IOException {
		// Renaming the attribute leaves the board without a family description, so
		// getFamilyDescription gives "" and the include is followed straight by blank lines and
		// the separator.
		URI uri = example("evb.gpio", "familyDescription=", "comment=");
		String h = generate(uri, "inc/board_x.h");
		assertTrue(h.contains("#include <typedefs.h>\n\n\n/*====="));
	}
}
