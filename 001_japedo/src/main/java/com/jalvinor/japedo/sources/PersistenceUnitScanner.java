/*
 * Builds the persistence units of a JpaApplication from every META-INF/persistence.xml visible to
 * the context class loader, then returns the classes declared in their ORM mapping files, keyed by
 * qualified name. For each unit, parseMappingFiles loads the listed mapping files plus a sibling
 * orm.xml and hands each to OrmFileScanner. scan then fills the unit's effective class map from
 * annotation scanning, listed jar files, listed classes and mapping files, in that order. Each XML
 * file is read whole into a string, has its namespace rewritten for versions 1.0 and 2.0, and is
 * unmarshalled through JAXB with external entities disabled. Parse failures and some read failures
 * are added to the application's errors, and processing continues.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.PersistentType;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.jcp.xmlns.xml.ns.persistence.Persistence;
import org.jcp.xmlns.xml.ns.persistence.orm.EntityMappings;

/**
 * Read out the persistence.xml and orm.xml files and extract the persistence
 * units from it.
 * 
 */
public class PersistenceUnitScanner {

	private static final Logger LOG = Logger.getLogger(PersistenceUnitScanner.class.getName());

	private JpaApplication app;

	public PersistenceUnitScanner(JpaApplication app) {
		super();
		this.app = app;
	}

	public Map<String, JpaClass> resolvePersistenceUnits() throws IOException {
		// Without the premium flag nothing is read, and callers get an empty, immutable map.
		if (Main.isPremium == false) {
			return Collections.emptyMap();
		}

		// Every persistence.xml resource on the context class loader is processed, so several
		// archives can each contribute units.
		Enumeration<URL> resources = Thread.currentThread().getContextClassLoader()
				.getResources("META-INF/persistence.xml");
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			LOG.info("read persistence.xml from " + url);
			try (InputStream is = url.openStream()) {
				String xml;
				try (Scanner sc = new Scanner(is)) {
					// The \A delimiter matches only at the start of input, so next() returns the
					// whole stream; an empty file yields "".
					sc.useDelimiter("\\A");
					xml = sc.hasNext() ? sc.next() : "";
				}
				xml = fixNamespace(xml, "persistence", url.toString());
				JAXBContext ctx = JAXBContext.newInstance("org.jcp.xmlns.xml.ns.persistence");
				Persistence persistence = (Persistence) unmarshal(ctx, xml);

				for (final Persistence.PersistenceUnit pu : persistence.getPersistenceUnits()) {
					JpaPersistenceUnit jpaPU = new JpaPersistenceUnit(pu, url);
					// Units are keyed by name, so a later unit with the same name replaces an
					// earlier one. Mapping files are parsed before scan because scan reads the ORM
					// applications they create.
					app.getPersistenceUnits().put(pu.getName(), jpaPU);
					parseMappingFiles(jpaPU);
					scan(jpaPU);
				}

				// After each file, ids are reassigned across all units collected so far, numbering
				// from 0 in the map's iteration order.
				AtomicInteger counter = new AtomicInteger(0);
				app.getPersistenceUnits().values().stream().forEach(p -> {
					p.setId("" + counter.getAndIncrement());
				});
			} catch (JAXBException e) {
				LOG.log(LogLevel.WARN, e.getMessage());
				String err = "Failed to parse persistence.xml file [" + url.toString() + "]: " + e.getMessage();
				app.addError(new AnalyzeError(ErrorType.PARSING_ERROR, err));
			}
		}

		// map qualified class name to JpaClass
		return mapAllOrmClassesToName();
	}

	/**
	 * Flattens every ORM-declared class of every unit; a class mapped in several files or units
	 * keeps the last one iterated.
	 */
	private Map<String, JpaClass> mapAllOrmClassesToName() {
		Map<String, JpaClass> ormMappedClasses = new HashMap<>();
		for (JpaPersistenceUnit pu : app.getPersistenceUnits().values()) {
			for (JpaApplication ormApp : pu.getOrmApplications().values()) {
				for (JpaClass jc : ormApp.getAllJpaClasses().values()) {
					ormMappedClasses.put(jc.getQualifiedName(), jc);
				}
			}
		}

		return ormMappedClasses;
	}

	private void parseMappingFiles(JpaPersistenceUnit pu) throws MalformedURLException {
		for (String s : pu.getPersistenceUnit().getMappingFiles()) {
			// Listed mapping files are resolved as classpath resources, not relative to the
			// persistence.xml.
			URL url = Thread.currentThread().getContextClassLoader().getResource(s);
			if (url == null) {
				LOG.log(LogLevel.WARN, s + " does not exist");
				continue;
			}
			String content = loadOrmFile(url);
			if (content == null) {
				continue;
			}
			pu.addOrmFile(s, content, app);
			parseMappingfile(s, content, pu);
		}

		String defaultOrm = pu.getUrl();
		// Replaces the trailing "persistence.xml" of the unit URL, so
		// ".../app.jar!/META-INF/persistence.xml" becomes ".../app.jar!/META-INF/orm.xml".
		defaultOrm = defaultOrm.substring(0, defaultOrm.length() - "persistence.xml".length()) + "orm.xml";

		URL url = new URL(defaultOrm);
		// loadOrmFile returns null without a warning for a missing orm.xml, so the default file is
		// optional; when present, it is appended to the unit's mapping file list.
		String xml = loadOrmFile(url);
		if (xml != null) {
			pu.getPersistenceUnit().getMappingFiles().add("orm.xml");
			pu.addOrmFile("orm.xml", xml, app);
			parseMappingfile("orm.xml", xml, pu);
		}
	}

	/**
	 * Each put replaces the label for a class name already present, so a class's recorded origin
	 * is the last of implicit scan, jar-file, class and mapping-file that names it. Labels are
	 * HTML-escaped.
	 */
	private void scan(JpaPersistenceUnit pu) throws IOException {

		// Implicit discovery runs only when exclude-unlisted-classes is reported as FALSE. It
		// collects classes carrying the three annotation types named by PersistentType under the
		// unit root.
		if (pu.getPersistenceUnit().isExcludeUnlistedClasses() == Boolean.FALSE) {
			String root = stripPathPrefix(pu.getRoot());
			URL[] urls = { new URL(pu.getRoot()) };

			// A URLClassLoader over just the root limits ClassGraph to that location, and
			// try-with-resources closes the ScanResult.
			try (ScanResult scanResult = new ClassGraph().overrideClassLoaders(new URLClassLoader(urls))
					.enableAnnotationInfo().enableClassInfo().scan()) {
				List<ClassInfoList> classInfoLists = new ArrayList<>();
				ClassInfoList entities = scanResult.getClassesWithAnnotation(PersistentType.ENTITY.getClassname());
				classInfoLists.add(entities);
				ClassInfoList embeddables = scanResult.getClassesWithAnnotation(PersistentType.EMBEDDABLE.getClassname());
				classInfoLists.add(embeddables);
				ClassInfoList mappedSuperclasses = scanResult
						.getClassesWithAnnotation(PersistentType.MAPPEDSUPERCLASS.getClassname());
				classInfoLists.add(mappedSuperclasses);

				classInfoLists.forEach(
						l -> l.forEach(c -> pu.getEffectiveJpaClasses().put(c.getName(), "(implicit) " + root)));
			}
		}

		for (String s : pu.getPersistenceUnit().getJarFiles()) {
			// Jar-file entries are first resolved against the parent directory of the unit root;
			// opening and immediately closing the stream only probes that the jar exists.
			URL url = new URL(pu.getRootParentDirectory() + s);
			String root = stripPathPrefix(url.toString());
			try {
				url.openStream().close();

			} catch (IOException openError) {
				LOG.log(LogLevel.INFO, "Failed to open jar file " + root + " from parent directory. ["
						+ openError.getMessage() + "] Trying classpath now");
				// As a fallback the jar is looked up as a classpath resource. If it is not found
				// there either, a FILE_NOT_FOUND error is recorded and the entry is skipped.
				url = Thread.currentThread().getContextClassLoader().getResource(s);
				if (url == null) {
					String err = "Failed to resolve managed types of persistence unit " + pu.getName()
							+ ". The configured jar file " + s + " could not be found from classpath nor from directory "
							+ root;
					app.addError(new AnalyzeError(ErrorType.FILE_NOT_FOUND, err));

					continue;
				} else {
					try {
						url.openStream().close();
						root = stripPathPrefix(url.toString());

					} catch (IOException e) {
						// A resource that exists but cannot be opened is only logged, not added to
						// the errors.
						LOG.log(LogLevel.ERROR, e.getMessage(), e);

						continue;
					}
				}
			}

			LOG.log(LogLevel.DEBUG, "read persistent types from " + url);
			URL[] urls = { url };
			try (ScanResult scanResult = new ClassGraph().overrideClassLoaders(new URLClassLoader(urls))
					.enableAnnotationInfo().enableClassInfo().scan()) {
				List<ClassInfoList> classInfoLists = new ArrayList<>();
				ClassInfoList entities = scanResult.getClassesWithAnnotation(PersistentType.ENTITY.getClassname());
				classInfoLists.add(entities);
				ClassInfoList embeddables = scanResult.getClassesWithAnnotation(PersistentType.EMBEDDABLE.getClassname());
				classInfoLists.add(embeddables);
				ClassInfoList mappedSuperclasses = scanResult
						.getClassesWithAnnotation(PersistentType.MAPPEDSUPERCLASS.getClassname());
				classInfoLists.add(mappedSuperclasses);

				// Copied into an effectively final local so the lambda can capture it, because
				// root may be reassigned above.
				String finalRoot = root;
				classInfoLists.forEach(l -> l
						.forEach(c -> pu.getEffectiveJpaClasses().put(c.getName(), "&lt;jar-file&gt; " + finalRoot)));
			}
		}

		// Explicitly listed class names are added without checking that the classes exist.
		for (String s : pu.getPersistenceUnit().getClazzs()) {
			pu.getEffectiveJpaClasses().put(s, "&lt;class&gt;");
		}

		// Keys are mapping file locations, shortened for display.
		for (Map.Entry<String, JpaApplication> entry : pu.getOrmApplications().entrySet()) {
			String source = stripPathPrefix(entry.getKey());
			for (String s : entry.getValue().getAllJpaClasses().keySet()) {
				pu.getEffectiveJpaClasses().put(s, "&lt;mapping-file&gt; " + source);
			}
		}

		LOG.log(LogLevel.DEBUG, "" + pu);
	}

	/**
	 * Each mapping file gets its own OrmFileScanner bound to the unit and file name. A parse
	 * failure is recorded, and only that file is skipped.
	 */
	private void parseMappingfile(String filename, String xml, JpaPersistenceUnit pu) {
		try {
			xml = fixNamespace(xml, "entity-mappings", filename);

			JAXBContext ctx = JAXBContext.newInstance("org.jcp.xmlns.xml.ns.persistence.orm");

			EntityMappings orm = (EntityMappings) unmarshal(ctx, xml);

			OrmFileScanner ormScanner = new OrmFileScanner(pu, filename);
			ormScanner.scan(orm);

		} catch (JAXBException e) {
			LOG.log(LogLevel.WARN, e.getMessage());
			String err = "Failed to parse orm mapping file [" + filename + "]: " + e.getMessage();
			app.addError(new AnalyzeError(ErrorType.PARSING_ERROR, err));
		}
	}

	// unmarshal without resolving external entities
	private Object unmarshal(JAXBContext ctx, String xml) throws JAXBException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			return ctx.createUnmarshaller().unmarshal(factory.createXMLStreamReader(new StringReader(xml)));
		} catch (XMLStreamException e) {
			// Stream errors are rethrown as JAXBException, so callers handle a single exception
			// type.
			throw new JAXBException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the whole file text, or null when the file is missing or unreadable. A missing file
	 * draws a warning only if its URL does not end with orm.xml, so probing for the default file
	 * stays quiet. Other read errors are recorded as PARSING_ERROR.
	 */
	private String loadOrmFile(URL url) {
		try (InputStream is = url.openStream()) {
			LOG.log(LogLevel.DEBUG, "read mapping file from " + url.toString());
			String xml;
			try (Scanner sc = new Scanner(is)) {
				sc.useDelimiter("\\A");
				xml = sc.hasNext() ? sc.next() : "";
			}

			return xml;

		} catch (FileNotFoundException e) {
			if (!url.toString().endsWith("orm.xml")) {
				LOG.log(LogLevel.WARN, url.toString() + " does not exist");
			}
		} catch (IOException e) {
			LOG.log(LogLevel.WARN, e.getMessage());
			String err = "Failed to read orm mapping file [" + url.toString() + "]: " + e.getMessage();
			app.addError(new AnalyzeError(ErrorType.PARSING_ERROR, err));
		}

		return null;
	}

	/**
	 * Takes the first quoted value after the word version, which follows the start element, so
	 * <persistence version="2.0" ...> gives 2.0. For 1.0 or 2.0, every java.sun.com in the text
	 * becomes xmlns.jcp.org. The element must be found past index 0; otherwise an error is
	 * recorded and the text is returned unchanged.
	 */
	private String fixNamespace(String xml, String startElement, String filename) {
		String version = null;
		int index0 = xml.indexOf(startElement);
		int index = xml.indexOf("version", index0);
		if (index0 > 0 && index > 0) {
			int ind1 = xml.indexOf("\"", index);
			int ind2 = xml.indexOf("\"", ind1 + 1);
			version = xml.substring(ind1 + 1, ind2);

			if ("1.0".equals(version) || "2.0".equals(version)) {
				xml = xml.replaceAll("java\\.sun\\.com", "xmlns\\.jcp\\.org");
				LOG.info("replace java.sun.com by xmlns.jcp.org in namespace of file " + filename);
			}

		} else {
			String err = "Failed to parse [" + startElement + "] version attribute in orm file [" + filename
					+ "]. Maybe this file could not be read";
			LOG.log(LogLevel.WARN, err);
			app.addError(new AnalyzeError(ErrorType.PARSING_ERROR, err));
		}

		return xml;
	}

	/**
	 * Shortens a URL for display. When the japedo_temp marker occurs past index 0, everything up
	 * to it, the marker and the next three characters are dropped. Otherwise a leading "file:/" is
	 * removed, so "file:/home/a/app.jar" becomes "home/a/app.jar"; any other URL is returned as
	 * is.
	 */
	private String stripPathPrefix(String url) {
		int index = url.indexOf("japedo_temp");
		if (index > 0) {
			return url.substring(index + "japedo_temp".length() + 3);

		} else if (url.startsWith("file:/")) {
			return url.substring("file:/".length());
		}

		return url;
	}
}
