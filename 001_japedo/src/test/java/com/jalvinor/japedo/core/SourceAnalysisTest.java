/*
 * Covers analysis from source code: the sources, as a directory or an archive, are compiled with
 * the sample libraries as class path. Their javadoc becomes descriptions in the data script. The
 * tests also check how excluded packages treat types whose source is absent. A compilation error
 * must fail the run and be reported under the application's name.
 */
package com.jalvinor.japedo.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinor.japedo.config.JavaConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool on sources, which the documentation tool compiles with the libraries as class path.
 */
class SourceAnalysisTest {

	static final String LIBRARIES = MainTest.SAMPLE + "/target/lib";

	@TempDir
	Path dir;

	/**
	 * Starts from the libraries alone as binaries, then adds the sources and the UTF-8 charset
	 * used to read them.
	 */
	static JavaConfig sources(String sources) {
		JavaConfig java = MainTest.binaries(LIBRARIES);
		java.setSources(sources);
		java.setCharset("UTF-8");
		return java;
	}

	@Test
	void documentsTheSampleFromItsSourcesWithTheirJavadoc() throws Exception {
		assertTrue(Main.run(MainTest.config(dir, "shop", sources(MainTest.SAMPLE + "/src/main/java"))));

		String data = Files.readString(dir.resolve("shop-app.js"));
		assertTrue(data.contains("\"com.jalvinor.japedo.sample.PurchaseOrder\",\"hi\""));
		assertTrue(data.contains("{\"na\":\"orderDate\""));
		// The description is expected as quoted javadoc text with its surrounding spaces kept.
		assertTrue(data.contains("= ' A customer of the shop who places orders. ';"));
		assertTrue(data.contains("= ' The day the order was placed. ';"));
	}

	@Test
	void readsTheSourcesOfAnArchive() throws Exception {
		Path archive = dir.resolve("shop-sources.jar");
		Path root = Path.of(MainTest.SAMPLE, "src/main/java");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(archive));
				Stream<Path> files = Files.walk(root).filter(Files::isRegularFile)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Entry names are paths relative to the source root, so the package folders sit at
				// the top of the archive.
				out.putNextEntry(new JarEntry(root.relativize(p).toString()));
				Files.copy(p, out);
			}
		}

		assertTrue(Main.run(MainTest.config(dir.resolve("out"), "shop", sources(archive.toString()))));

		assertTrue(Files.readString(dir.resolve("out/shop-app.js")).contains("com.jalvinor.japedo.sample.Customer"));
	}

	@Test
	void aTypeFromALibraryWithoutSourcesFailsUnlessItIsExcluded() throws Exception {
		// Thing refers to javax.persistence.Persistence, a library type whose source is not given.
		write("a/Thing.java", "package a; @javax.persistence.Entity public class Thing {"
				+ " @javax.persistence.Id Long id; javax.persistence.Persistence helper; }");
		JavaConfig java = sources(dir.resolve("src").toString());

		assertFalse(Main.run(MainTest.config(dir.resolve("out"), "things", java)));

		// With javax.persistence. excluded, the run succeeds and helper is still documented as an
		// attribute.
		java.setExcludedSources("javax.persistence.");
		assertTrue(Main.run(MainTest.config(dir.resolve("out"), "things", java)));
		assertTrue(Files.readString(dir.resolve("out/things-app.js")).contains("{\"na\":\"helper\""));
	}

	@Test
	void anExcludedTypeAmongTheSourcesNeedNotBeOnTheClassPath() throws Exception {
		// Helper exists only as source in package b; excluding b. lets the run pass.
		write("a/Thing.java", "package a; @javax.persistence.Entity public class Thing { @javax.persistence.Id Long id; b.Helper helper; }");
		write("b/Helper.java", "package b; public class Helper {}");
		JavaConfig java = sources(dir.resolve("src").toString());
		java.setExcludedSources("b.");

		assertTrue(Main.run(MainTest.config(dir.resolve("out"), "things", java)));
	}

	@Test
	void reportsACompilationError() throws Exception {
		// The field declaration has no name, so compilation fails.
		write("a/Broken.java", "package a; public class Broken { int }");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(Main.run(MainTest.config(dir.resolve("out"), "broken", sources(dir.resolve("src").toString()))));
		} finally {
			System.setErr(err);
		}
		// The error line starts with the application's name.
		assertTrue(log.toString().contains("broken: COMPILATION_ERROR"), log.toString());
	}

	private void write(String file, String text) throws Exception {
		Path path = dir.resolve("src").resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}
}
