/*
 * Turns a semicolon- or comma-separated list of source locations into the .java files to analyse
 * and a map of parsed jar manifests. resolveManifestsAndSources drives the process. Each existing
 * archive contributes the .java entries inside it. Each directory contributes its own .java files
 * plus those inside any archive beneath it. Both kinds of source then go through
 * collectManifestFiles, which first stores a placeholder ManifestData for each source and swaps in
 * a parsed Manifest when one is found. Content problems are recorded in the shared errors list,
 * while I/O failures while walking or opening archives propagate as IOException.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.json.ManifestData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Read source files (.java, .jar) and collect Manifest files.
 */
public class ManifestScanner {

	private static final Logger LOG = Logger.getLogger(ManifestScanner.class.getName());

	/**
	 * Problems found while scanning, such as missing sources, unsupported types and unparsable
	 * manifests; entries accumulate across calls because nothing here clears the list.
	 */
	protected List<AnalyzeError> errors = new ArrayList<AnalyzeError>();

	/**
	 * Resolves all the source files and the corresponding manifest files.
	 * 
	 * @param sourceFiles all .java source files will be added to this list
	 * @throws IOException in case of read errors
	 */
	public Map<String, ManifestData> resolveManifestsAndSources(String sourcesConfig, List<Path> sourceFiles)
			throws IOException {
		// A TreeMap keeps results sorted by key: the bare file name for archives, and the
		// configured text for directories.
		Map<String, ManifestData> manifests = new TreeMap<String, ManifestData>();
		// Separators may be mixed: "lib/a.jar; src ,b.zip" yields three entries after trimming,
		// and an empty segment fails the existence check below, so it is reported as not found.
		String[] sources = sourcesConfig.split("[;,]");
		for (String source : sources) {
			source = source.trim();
			if (!new File(source).exists()) {
				String err = "The source file with name [" + source + "] does not exist";
				LOG.log(LogLevel.ERROR, err);
				errors.add(new AnalyzeError(ErrorType.FILE_NOT_FOUND, err));
				continue;
			}

			// The extension test is case-sensitive, so "A.JAR" falls through to the directory test
			// and is then reported as unsupported.
			if (source.endsWith(".jar") || source.endsWith(".zip")) {
				LOG.log(LogLevel.DEBUG, "add sources from file " + source);
				List<Path> paths = extractJarsAndZips(source);
				sourceFiles.addAll(paths);

				collectManifestFiles(manifests, source, Paths.get(source));

			} else {
				Path path = FileSystems.getDefault().getPath(source);
				if (path.toFile().isDirectory()) {
					LOG.log(LogLevel.DEBUG, "add sources from directory " + source);
					Predicate<Path> fileFilter = s -> s.toString().endsWith(".java") && !Files.isDirectory(s);
					List<Path> javaFiles;
					// The tree is walked twice, once for .java files and once for archives, and
					// try-with-resources closes each walk stream.
					try (Stream<Path> walk = Files.walk(path)) {
						javaFiles = walk.filter(fileFilter).collect(Collectors.toList());
					}
					sourceFiles.addAll(javaFiles);

					// now process jars and zips
					Predicate<Path> jarsFilter = s -> s.toString().endsWith(".jar") || s.toString().endsWith(".zip");
					List<Path> jars;
					try (Stream<Path> walk = Files.walk(path)) {
						jars = walk.filter(jarsFilter).collect(Collectors.toList());
					}
					// Nested archives add their source entries here, but their manifests are
					// collected separately by collectManifestFiles below.
					for (Path p : jars) {
						List<Path> sourcePaths = extractJarsAndZips(p.toString());
						sourceFiles.addAll(sourcePaths);
					}

					collectManifestFiles(manifests, source, path);
				} else {
					// Any plain file that is not a .jar or .zip lands here, including a single
					// .java file, so it is not added to sourceFiles.
					String err = "skip unknown type of source file [" + source + "]";
					LOG.log(LogLevel.WARN, err);
					errors.add(new AnalyzeError(ErrorType.FILETYPE_NOT_SUPPORTED, err));
				}
			}
		}
		return manifests;
	}

	/**
	 * Parses a manifest and tags it with a synthetic entry "an" whose ArchiveName holds the
	 * display name (path cut off for archive names). Try-with-resources closes the stream on both
	 * outcomes. On a parse failure it returns null after recording INVALID_MANIFEST, so callers
	 * keep their placeholder.
	 */
	protected Manifest createManifest(InputStream in, String name) {
		name = escapeBackslash(name);
		try (in) {
			Manifest manifest = new Manifest(in);
			Attributes attributes = new Attributes();
			attributes.putValue("ArchiveName", name);
			manifest.getEntries().put("an", attributes);
			return manifest;
		} catch (IOException e) {
			String err;
			// This exact exception message gets a more specific error text naming a bad entry.
			if ("invalid header field".equalsIgnoreCase(e.getMessage())) {
				err = "One of the entries in Manifest file [" + name + "] is invalid";
			} else {
				err = "The Manifest file [" + name + "] is invalid and could not be parsed";
			}
			LOG.log(LogLevel.DEBUG, err);
			errors.add(new AnalyzeError(ErrorType.INVALID_MANIFEST, err));
		}
		return null;
	}

	/**
	 * If filename ends with ".zip" or ".jar", the path prefix is cut off
	 */
	protected String escapeBackslash(String s) {
		// Only archive names are shortened; directory names pass through. For example,
		// "C:\libs\app.jar" becomes "app.jar", while "src/main" stays as is.
		if (s.endsWith(".jar") || s.endsWith(".zip")) {
			s = cutJar(s);
		}
		return s;
	}

	protected String cutJar(String name) {
		String result = name;
		// Cuts after the last backslash and then after the last slash, so mixed separators work:
		// "a\b/c.jar" becomes "b/c.jar", then "c.jar". Only positive indexes cut, so "/x.jar"
		// stays whole.
		int index = result.lastIndexOf("\\");
		if (index > 0) {
			result = result.substring(index + 1);
		}
		index = result.lastIndexOf("/");
		if (index > 0) {
			result = result.substring(index + 1);
		}

		return result;
	}

	private void collectManifestFiles(Map<String, ManifestData> manifests, String source, Path path)
			throws IOException {
		// first add empty dummy manifest since we know the source file
		String escaped = escapeBackslash(source);
		// This key must match the one used when a parsed manifest replaces the entry below.
		manifests.put(escaped, new ManifestData(escaped));

		// Matches any path ending in MANIFEST.MF in any letter case. If several are found, the
		// last one parsed wins, because each put overwrites the same key.
		Predicate<Path> filter = s -> s.toString().toUpperCase().endsWith("MANIFEST.MF");
		if (path.toFile().isDirectory()) {
			List<Path> files;
			try (Stream<Path> walk = Files.walk(path)) {
				files = walk.filter(filter).collect(Collectors.toList());
			}

			for (Path p : files) {
				LOG.log(LogLevel.DEBUG, "found Manifest file " + p.toString());

				Manifest manifest = createManifest(new FileInputStream(p.toFile()), p.toString());
				if (manifest != null) {
					// replace the previously added dummy manifest mapping
					ManifestData mmodel = new ManifestData(manifest, escaped);
					manifests.put(escaped, mmodel);
				}
			}

			// now process jars and zips
			Predicate<Path> jarsFilter = s -> s.toString().endsWith(".jar") || s.toString().endsWith(".zip");
			List<Path> jars;
			try (Stream<Path> walk = Files.walk(path)) {
				jars = walk.filter(jarsFilter).collect(Collectors.toList());
			}
			// Each nested archive gets its own map entry, keyed by its own file name rather than
			// by the directory.
			for (Path p : jars) {
				Path zipfile = Paths.get(p.toString());
				collectManifestFilesFromJar(manifests, p.toString(), zipfile);
			}

		} else {
			// A source that is not a directory is read as an archive.
			collectManifestFilesFromJar(manifests, source, path);
		}
	}

	/**
	 * Opens the archive as a zip file system to find manifest entries, then reopens it as a
	 * JarFile for each entry to read its bytes. Messages name the entry as the archive file name,
	 * then "!", then the entry path.
	 */
	private void collectManifestFilesFromJar(Map<String, ManifestData> manifests, String source, Path zip)
			throws IOException {
		// first add empty dummy manifest since we know the source file
		String escaped = escapeBackslash(source);
		manifests.put(escaped, new ManifestData(escaped));

		Predicate<Path> filter = p -> p.toString().toUpperCase().endsWith("MANIFEST.MF");
		List<Path> paths;
		try (FileSystem srcFs = FileSystems.newFileSystem(zip, (ClassLoader) null);
				Stream<Path> walk = Files.walk(srcFs.getPath(""))) {
			paths = walk.filter(filter).collect(Collectors.toList());
		}

		for (Path p : paths) {
			LOG.log(LogLevel.DEBUG, "found " + p.toString() + " Manifest file in " + zip.toString());
			try (JarFile jarFile = new JarFile(zip.toFile())) {
				JarEntry jentry = jarFile.getJarEntry(p.toString());
				if (jentry != null) {
					Manifest manifest = createManifest(jarFile.getInputStream(jentry),
							zip.toFile().getName() + "!" + p.toString());
					if (manifest != null) {
						// replace the previously added dummy manifest mapping
						ManifestData mmodel = new ManifestData(manifest, escaped);
						manifests.put(escaped, mmodel);
					}
				} else {
					String err = "skip Manifest file " + zip.toFile().getName() + "!" + p.toString()
							+ ": failed to read jar entry from jar file";
					LOG.log(LogLevel.DEBUG, err);
					errors.add(new AnalyzeError(ErrorType.INVALID_MANIFEST, err));
				}
			}
		}
	}

	/**
	 * Returns the .java entries inside the archive, leaving out module-info.java and directories.
	 * The paths belong to the archive's zip file system, so they are read through it rather than
	 * from disk.
	 */
	private List<Path> extractJarsAndZips(String name) throws IOException {
		Path zipfile = Paths.get(name);
		FileSystem srcFs = FileSystems.newFileSystem(zipfile, (ClassLoader) null);
		Predicate<Path> filter = p -> p.toString().endsWith(".java") && !p.toString().endsWith("module-info.java")
				&& !Files.isDirectory(p);
		return Files.walk(srcFs.getPath("")).filter(filter).collect(Collectors.toList());
	}
}
