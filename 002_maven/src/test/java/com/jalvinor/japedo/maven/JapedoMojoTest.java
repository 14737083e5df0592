/*
 * Runs JapedoMojo.execute on a hand-built MavenProject for the sample: its compiled classes as
 * output directory and the persistence API jar as the only artifact. Without a Maven container the
 * fields are injected by reflection, and any field not set keeps its Java default. A first run
 * analyses the classes and the H2 database; a second one loads the data file the first wrote and
 * writes into another directory.
 */
package com.jalvinor.japedo.maven;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinor.japedo.config.DatabaseConfig;
import com.jalvinor.japedo.sample.Customer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.persistence.Entity;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JapedoMojoTest {

	@TempDir
	Path out;

	/**
	 * Runs the goal on the sample project: its classes as output directory, the persistence API as
	 * its only dependency.
	 */
	@Test
	void documentsTheEntitiesOfTheProject() throws Exception {
		MavenProject project = new MavenProject();
		project.setArtifactId("shop");
		project.setVersion("1.0");
		project.getBuild().setOutputDirectory(location(Customer.class));
		Artifact jpa = new DefaultArtifact("jakarta.persistence", "jakarta.persistence-api", "2.2.3", "compile", "jar",
				null, new DefaultArtifactHandler("jar"));
		jpa.setFile(new File(location(Entity.class)));
		project.setArtifacts(Set.of(jpa));
		// The project's folder, which the mojo uses to resolve sqlScript and dataFile, becomes the
		// sample folder.
		project.setFile(new File("../sample/pom.xml").getAbsoluteFile());
		DatabaseConfig database = new DatabaseConfig();
		database.setUserName("sa");
		database.setConnectionUrl("jdbc:h2:mem:mojo");
		database.setDriverClassName("org.h2.Driver");
		// read from the project's folder, not from the one that the build started in
		database.setSqlScript("schema.sql");

		JapedoMojo mojo = new JapedoMojo();
		set(mojo, "project", project);
		set(mojo, "outputDirectory", out.toFile());
		set(mojo, "outputFilename", "shop");
		set(mojo, "database", database);
		mojo.execute();

		// With name unset the data file is named artifactId-version, here shop-1.0, while the page
		// takes its name from outputFilename.
		assertTrue(Files.readString(out.resolve("shop.html")).contains("shop-1.0-app.js"));
		String data = Files.readString(out.resolve("shop-1.0-app.js"));
		for (String entity : new String[] { "Customer", "PurchaseOrder", "Product", "Address" }) {
			assertTrue(data.contains(entity), entity);
		}
		assertTrue(data.contains("{\"na\":\"PURCHASE_ORDER\""));

		set(mojo, "dataFile", project.getBasedir().toPath().relativize(out.resolve("shop-1.0-app.js")).toString());
		set(mojo, "outputDirectory", out.resolve("stored").toFile());
		// dataFile is relative to the sample folder, so this run also checks that the mojo
		// resolves it there; the stored copy must still name PURCHASE_ORDER.
		mojo.execute();
		assertTrue(Files.readString(out.resolve("stored/shop-1.0-app.js")).contains("PURCHASE_ORDER"));
	}

	private static String location(Class<?> cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	private static void set(Object target, String field, Object value) throws Exception {
		// getDeclaredField sees only fields declared in JapedoMojo itself, and setAccessible opens
		// the private ones.
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}
}
