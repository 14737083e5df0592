/*
 * End-to-end tests that run Main on configurations, written as XML or built in code, and read back
 * the files it writes. Binaries come from the sample's build output, from a web archive built
 * during the test, or from small classes compiled into the temporary directory. The static helpers
 * config, binaries and compile are shared with the other test classes. Each test asserts the
 * boolean result of Main.run together with the content, or absence, of the output.
 */
package com.jalvinor.japedo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.JapedoConfig;
import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.config.PropertiesConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool on the sample shop, whose classes the build puts into ../sample/target.
 */
class MainTest {

	/**
	 * Resolved against the working directory, so the tests must run from the module directory with
	 * the sample project beside it.
	 */
	static final String SAMPLE = new File("../sample").getAbsolutePath();

	/**
	 * Two binary locations joined by a semicolon: the compiled classes and the library directory.
	 */
	static final String BINARIES = SAMPLE + "/target/classes;" + SAMPLE + "/target/lib";

	/**
	 * JUnit gives each test a fresh directory and removes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * A minimal configuration: one application with the given name and Java settings, writing to
	 * outputDirectory. java may be null for an application that reads a data file instead.
	 */
	static JapedoConfig config(Path outputDirectory, String name, JavaConfig java) {
		ApplicationConfig app = new ApplicationConfig();
		app.setName(name);
		app.setJava(java);
		PropertiesConfig props = new PropertiesConfig();
		props.setOutputDirectory(outputDirectory.toString());
		JapedoConfig config = new JapedoConfig();
		config.setProperties(props);
		config.setApplications(new JapedoConfig.Applications());
		config.getApplications().getApplications().add(app);
		return config;
	}

	static JavaConfig binaries(String binaries) {
		JavaConfig java = new JavaConfig();
		java.setBinaries(binaries);
		return java;
	}

	@Test
	void documentsTheSampleFromItsClasses() throws Exception {
		Path configFile = dir.resolve("config.xml");
		// Written by hand, namespace and version included, so this test also covers loading the
		// configuration from a file path.
		Files.writeString(configFile, "<japedoConfig xmlns=\"http://japedo.jalvinor.com/config\" version=\"2.0\">"
				+ "<properties><outputDirectory>" + dir + "/out</outputDirectory></properties>"
				+ "<applications><application name=\"shop\"><java><binaries>" + BINARIES
				+ "</binaries></java></application></applications></japedoConfig>");

		assertTrue(Main.run(configFile.toString()));

		// the defaults name the page and fill the settings of the script
		String page = Files.readString(dir.resolve("out/japedo.html"));
		assertTrue(page.contains("<script src=\"shop-app.js\"></script>"));
		String functions = Files.readString(dir.resolve("out/resources/functions.js"));
		assertTrue(functions.contains("var longDescriptionTarget = 'POPUP';"));
		assertTrue(functions.contains("var currentRun = 'r0';"));
		String data = Files.readString(dir.resolve("out/shop-app.js"));
		assertTrue(data.startsWith("APP.r0 = {\"name\":\"shop\""));
		// One fragment each for an entity, an embeddable, a mapped superclass, an enum, an
		// attribute, an enum constant, a named sequence and an SVG. Passing the fragment as the
		// message shows which one is missing.
		for (String name : new String[] { "\"com.jalvinor.japedo.sample.Customer\",\"hi\"",
				"\"com.jalvinor.japedo.sample.Address\",\"ty\":\"EMBEDDABLE\"",
				"\"com.jalvinor.japedo.sample.BaseEntity\",\"ty\":\"MAPPEDSUPERCLASS\"",
				"\"com.jalvinor.japedo.sample.OrderStatus\",\"ty\":\"ENUM\"", "{\"na\":\"orderDate\"",
				"{\"na\":\"SHIPPED\"", "\"na\":\"shopSequence\",\"ty\":\"SEQUENCE\"", "SVG.r0.xen = '<svg id=\"xen\"" }) {
			assertTrue(data.contains(name), name);
		}
	}

	@Test
	void aStoredDataFileIsReadBackAndWrittenAgain() throws Exception {
		// The first run has both binaries and a database, so its data script holds classes and
		// tables.
		JapedoConfig first = config(dir.resolve("first"), "shop", binaries(BINARIES));
		first.getApplications().getApplications().get(0).setDatabase(OutputFormatTest.sampleDatabase("stored"));
		assertTrue(Main.run(first));

		// No Java settings and a different name; everything comes from the first run's data
		// script.
		JapedoConfig config = config(dir.resolve("second"), "stored", null);
		config.getProperties().setOutputFormat("HTML,JSON,PDF");
		config.getApplications().getApplications().get(0).setDataFile(dir.resolve("first/shop-app.js").toString());
		assertTrue(Main.run(config));

		// the stored file is copied under the configured name and listed by the page
		assertTrue(Files.readString(dir.resolve("second/japedo.html")).contains("stored-app.js"));
		// its tables and classes are parsed
		String json = Files.readString(dir.resolve("second/applications.json"));
		assertTrue(json.contains("\"PURCHASE_ORDER\"") && json.contains("com.jalvinor.japedo.sample.PurchaseOrder"));
		// the PDF gets the database part with its stored table diagram
		assertTrue(OutputFormatTest.pdfText(dir.resolve("second/japedo.pdf"))[1].contains("PURCHASE_ORDER"));
	}

	@Test
	void failsOnAMissingConfigurationOrDataFile() {
		// A configuration path that does not exist gives false instead of an exception.
		assertFalse(Main.run(dir.resolve("missing.xml").toString()));

		JapedoConfig config = config(dir, "stored", null);
		config.getApplications().getApplications().get(0).setDataFile(dir.resolve("missing-app.js").toString());
		assertFalse(Main.run(config));
	}

	@Test
	void analysesTheClassesAndLibrariesOfAWebArchive() throws Exception {
		// The space in the directory name checks that such archive paths are handled.
		Path war = dir.resolve("some dir/shop.war");
		Files.createDirectories(war.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(war));
				Stream<Path> classes = Files.walk(Path.of(SAMPLE, "target/classes"));
				Stream<Path> libs = Files.list(Path.of(SAMPLE, "target/lib"))) {
			// Only regular files are copied, each under WEB-INF/classes by its path relative to
			// the classes directory; libraries go flat under WEB-INF/lib.
			for (Path p : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
				add(out, "WEB-INF/classes/" + Path.of(SAMPLE, "target/classes").relativize(p), p);
			}
			for (Path p : (Iterable<Path>) libs::iterator) {
				add(out, "WEB-INF/lib/" + p.getFileName(), p);
			}
		}

		assertTrue(Main.run(config(dir.resolve("out"), "war", binaries(war.toString()))));

		assertTrue(Files.readString(dir.resolve("out/war-app.js")).contains("com.jalvinor.japedo.sample.PurchaseOrder"));

		// the jar tool fails on an archive it cannot read
		Files.writeString(dir.resolve("broken.war"), "no archive");
		assertFalse(Main.run(config(dir.resolve("broken"), "broken", binaries(dir.resolve("broken.war").toString()))));
		// A failed run leaves no data script behind.
		assertFalse(Files.exists(dir.resolve("broken/broken-app.js")));
	}

	@Test
	void excludedSourcesLetAPlainAttributeTypeThrough() throws Exception {
		// Money is a plain Serializable class used as an attribute type; Loose is an entity
		// without any @Id, so its access type cannot be found.
		JavaConfig java = compile(dir, "org/plain/Money.java", "package org.plain; public class Money implements java.io.Serializable {}",
				"org/plain/Invoice.java", "package org.plain; @javax.persistence.Entity public class Invoice {"
						+ " @javax.persistence.Id long id; Money total; }",
				"org/plain/Loose.java", "package org.plain; @javax.persistence.Entity public class Loose { String name; }");

		// MISSING_SOURCE of Money, printed with the errors found before it, their parameters filled in
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// An autoflushing buffer replaces System.err to capture the printed errors; finally
		// restores the real stream for later tests.
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(Main.run(config(dir.resolve("without"), "invoice", java)));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("invoice: UNKNOWN_ACCESSTYPE Failed to detect access type of class org.plain.Loose"), log.toString());

		// With org.plain excluded, listed after an unrelated package, the run succeeds and Money
		// shows up as a plain type name.
		java.setExcludedSources("org.other;org.plain");
		assertTrue(Main.run(config(dir.resolve("with"), "invoice", java)));
		assertTrue(Files.readString(dir.resolve("with/invoice-app.js")).contains("\"ty\":{\"ty\":\"org.plain.Money\""));
	}

	@Test
	void keepsTheFirstOfTwoApplicationsWithTheSameName() throws Exception {
		// The second application has the same name, so run reports failure but still writes the
		// first application's data script.
		JapedoConfig config = config(dir, "shop", binaries(BINARIES));
		ApplicationConfig second = new ApplicationConfig();
		second.setName("shop");
		config.getApplications().getApplications().add(second);

		assertFalse(Main.run(config));

		assertTrue(Files.readString(dir.resolve("shop-app.js")).contains("com.jalvinor.japedo.sample.Customer"));
	}

	@Test
	void documentsDefaultJoinColumnsMapKeysAndEmbeddablesInCollections() throws Exception {
		// Item names its id column ITEM_NO so the default join reference can be checked. Shelf
		// renames its entity to Rack and holds a set of entities, a map keyed by an entity, a
		// collection of an embeddable that embeds another, and a one-to-many of strings.
		JavaConfig java = compile(dir, "m/Item.java", "package m; import javax.persistence.*; @Entity public class Item {"
				+ " @Id @Column(name = \"ITEM_NO\") Long id; }",
				"m/Author.java", "package m; @javax.persistence.Entity public class Author { @javax.persistence.Id Long id; }",
				"m/Tag.java", "package m; @javax.persistence.Embeddable public class Tag { String label; @javax.persistence.Embedded Geo geo; }",
				"m/Geo.java", "package m; @javax.persistence.Embeddable public class Geo { double lat; }",
				"m/Shelf.java", "package m; import javax.persistence.*; import java.util.*; @Entity(name = \"Rack\") public class Shelf {"
						+ " @Id Long id; @ManyToMany Set<Item> items; @ManyToMany @MapKeyJoinColumn(name = \"AUTHOR_ID\") Map<Author, Item> byAuthor;"
						+ " @ElementCollection Set<Tag> tags; @OneToMany @JoinColumn(name = \"SHELF_ID\") Set<String> labels; }");
		JapedoConfig config = config(dir.resolve("out"), "shelf", java);
		config.getProperties().setOutputFormat("JSON");

		// neither the embeddable within the collection's embeddable nor the one-to-many of no entity stops the analysis
		assertTrue(Main.run(config));

		Map<String, JsonNode> entities = new HashMap<>();
		// The JSON pointer selects the entity list of the first application; entries are keyed by
		// their name field, the qualified class name.
		new ObjectMapper().readTree(dir.resolve("out/applications.json").toFile()).at("/applications/0/java/entities")
				.forEach(e -> entities.put(e.get("name").asText(), e));
		// jpaName follows @Entity(name), and without it the simple class name, as Item shows.
		assertEquals("Rack", entities.get("m.Shelf").get("jpaName").asText());
		assertEquals("Item", entities.get("m.Item").get("jpaName").asText());
		Map<String, String> attributes = new HashMap<>();
		entities.get("m.Shelf").get("attributes").forEach(a -> attributes.put(a.get("name").asText(), a.toString()));
		// the default join table references the target's id column, and a map key its own entity
		assertTrue(attributes.get("items").contains("\"refTable\":\"Item\",\"refColumn\":\"ITEM_NO\""), attributes.get("items"));
		assertTrue(attributes.get("byAuthor").contains("\"refTable\":\"Author\""), attributes.get("byAuthor"));
	}

	/**
	 * Compiles the classes, given as file name and source, against the JPA API.
	 * 
	 * @return the binaries: the classes and the sample's libraries
	 */
	static JavaConfig compile(Path dir, String... sources) throws Exception {
		// Only the persistence API jar is on the compile class path, so the sources may use
		// nothing else beyond the JDK.
		List<String> args = new ArrayList<>(List.of("-cp", SAMPLE + "/target/lib/jakarta.persistence-api-2.2.3.jar", "-d",
				dir.resolve("classes").toString()));
		// sources alternates file name and text, so the loop steps by two; an odd count fails at
		// sources[i + 1].
		for (int i = 0; i < sources.length; i += 2) {
			Path file = dir.resolve("src").resolve(sources[i]);
			Files.createDirectories(file.getParent());
			// Files.writeString returns the path it wrote, which becomes a source argument.
			args.add(Files.writeString(file, sources[i + 1]).toString());
		}
		// 0 is the compiler's success code; null streams mean the default input, output and error.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// Same semicolon form as BINARIES, with the freshly compiled classes first.
		return binaries(dir.resolve("classes") + ";" + SAMPLE + "/target/lib");
	}

	/**
	 * Copies one file into the archive under the given entry name.
	 */
	private static void add(JarOutputStream out, String name, Path file) throws Exception {
		out.putNextEntry(new JarEntry(name));
		Files.copy(file, out);
		out.closeEntry();
	}
}
