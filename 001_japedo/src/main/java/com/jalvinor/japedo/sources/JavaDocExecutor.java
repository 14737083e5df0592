package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.core.ApplicationThreadFactory;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.JavaToolListener;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.json.Dependency;
import com.jalvinor.japedo.model.json.ManifestData;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Analyses the sources of an application: runs the JDK's documentation tool with the
 * {@link SourceInspector} as doclet over the configured sources, with the dependencies as class
 * path. The doclet runs on the calling thread and builds the model of that thread's application.
 */
public class JavaDocExecutor extends ManifestScanner {

	private static final Logger LOG = Logger.getLogger(JavaDocExecutor.class.getName());

	/**
	 * @param cfg     the java configuration; without it the thread's application is returned
	 * @param tempDir directory into which web archives are extracted
	 * @throws IOException if the sources cannot be read
	 */
	public JpaApplication execute(JavaConfig cfg, String tempDir) throws IOException {
		JpaApplication app = SourceInspector.app.get();
		if (cfg == null) {
			return app;
		}
		app.addExcludedSources(cfg.getExcludedSources());
		List<Path> sourceFiles = new ArrayList<>();
		app.getSources().addAll(resolveManifestsAndSources(cfg.getSources(), sourceFiles).values());

		Map<String, Path> depmap = resolveDependencies(cfg.getBinaries(), tempDir, false);
		Map<String, Path> depmapWithDoubles = resolveDependencies(cfg.getBinaries(), tempDir, true);
		depmapWithDoubles.putAll(depmap);
		app.setDependencyPaths(new HashSet<Path>(depmapWithDoubles.values()));
		processDependencies(app, depmapWithDoubles);

		LOG.info("--- analyse " + sourceFiles.size() + " source files ---");
		DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
		JavaToolListener listener = new JavaToolListener(errors);
		Charset charset = cfg.getCharset() == null ? null : Charset.forName(cfg.getCharset());
		List<String> options = new ArrayList<>(List.of("-private", "-quiet"));
		if (charset != null) {
			options.addAll(List.of("-encoding", charset.name()));
		}
		boolean okay;
		try (StandardJavaFileManager fileManager = tool.getStandardFileManager(listener, null, charset)) {
			fileManager.setLocationFromPaths(StandardLocation.CLASS_PATH, depmap.values());
			okay = tool.getTask(null, fileManager, listener, SourceInspector.class, options,
					fileManager.getJavaFileObjectsFromPaths(sourceFiles)).call();
		}
		errors.forEach(app::addError);
		if (!okay) {
			throw new JapedoRuntimeException("Failed to analyze sources ", app.getErrors());
		}
		return app;
	}

	/**
	 * Resolves the class path of the dependencies as the application's threads get it: jars,
	 * class directories and the contents of web archives.
	 * 
	 * @param withDoubles with the jars of a "doubledlibs" directory, which the class path leaves out
	 * @return jar file names and class directories mapped to their paths
	 */
	protected Map<String, Path> resolveDependencies(String binaries, String tempDir, boolean withDoubles) {
		Map<String, Path> deps = new TreeMap<>();
		try (URLClassLoader loader = (URLClassLoader) new ApplicationThreadFactory(binaries, tempDir)
				.createClassLoader()) {
			for (URL url : loader.getURLs()) {
				addDependency(deps, Paths.get(url.toURI()));
			}
			if (withDoubles && binaries != null) {
				for (String dep : binaries.split("[;,]")) {
					if (dep.trim().endsWith(File.separator + "doubledlibs")) {
						try (Stream<Path> jars = Files.list(Paths.get(dep.trim()))) {
							jars.filter(p -> p.toString().endsWith(".jar")).forEach(p -> addDependency(deps, p));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			String err = "Error resolving dependencies " + binaries + ": " + e.getMessage();
			LOG.log(LogLevel.ERROR, err);
			throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
		}
		return deps;
	}

	private void addDependency(Map<String, Path> deps, Path path) {
		deps.put(Files.isDirectory(path) ? path.toString() : path.getFileName().toString(), path);
	}

	/**
	 * Adds each dependency with the manifest of a jar to the application.
	 */
	protected void processDependencies(JpaApplication app, Map<String, Path> deps) {
		for (Map.Entry<String, Path> entry : deps.entrySet()) {
			Path path = entry.getValue();
			ManifestData manifestData = null;
			if (path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
				try (JarFile jar = new JarFile(path.toFile())) {
					JarEntry jentry = jar.getJarEntry("META-INF/MANIFEST.MF");
					if (jentry != null) {
						Manifest manifest = createManifest(jar.getInputStream(jentry), entry.getKey());
						if (manifest != null) {
							manifestData = new ManifestData(manifest, path.toString());
						}
					}
				} catch (IOException e) {
					String err = "The Manifest file of [" + path + "] could not be read: " + e.getMessage();
					LOG.log(LogLevel.DEBUG, err);
					errors.add(new AnalyzeError(ErrorType.INVALID_MANIFEST, err));
				}
			}
			app.getDependencies().add(new Dependency(entry.getKey(), path.toString(), manifestData));
		}
	}
}
