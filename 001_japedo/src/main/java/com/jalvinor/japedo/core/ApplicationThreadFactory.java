/*
 * Builds class loaders from a dependency string whose entries are directories, war files or jar
 * files. Directories contribute themselves plus the jars and wars directly inside them. Wars are
 * unpacked into a temp folder, and their WEB-INF/classes and WEB-INF/lib contents are added.
 * newThread gives each thread a new URLClassLoader as its context loader, and createClassLoader
 * returns the same kind of loader directly. Path and extraction failures are logged and thrown as
 * JapedoRuntimeException carrying a CLASSPATH_ERROR.
 */
package com.jalvinor.japedo.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ApplicationThreadFactory implements ThreadFactory {

    private static final Logger LOG = Logger.getLogger(ApplicationThreadFactory.class.getName());

    private String dependencies;
    private String tempDirectory;

    public ApplicationThreadFactory(String deps, String tempDir) {
	dependencies = deps;
	tempDirectory = tempDir;
    }

    @Override
    public Thread newThread(Runnable r) {
	Thread th = new Thread(r);
	// Each thread gets a newly built loader, so the dependency list is scanned again for every
	// thread; wars already unpacked are reused because extraction is skipped when the target
	// folder exists.
	URLClassLoader cl = new URLClassLoader(buildClassPathUrls());
	th.setContextClassLoader(cl);
	return th;
    }

    public ClassLoader createClassLoader() {
	return new URLClassLoader(buildClassPathUrls());
    }

    /**
     * @return URL[] with URLs pointing to all jars and directories containing
     *         compiled classes required by the application
     */
    private URL[] buildClassPathUrls() {
	// The set drops repeated URLs, and the returned array follows the set's iteration order, not
	// the order of the dependency list.
	Set<URL> urls = new HashSet<>();
	if (dependencies != null && dependencies.length() > 0) {
	    // Entries are split on ';' or ',' and trimmed; a null or empty dependency string yields an
	    // empty array.
	    String[] deps = dependencies.split("[;,]");
	    for (String dep : deps) {

		try {
		    dep = dep.trim();
		    if (dep.endsWith(File.separator + "doubledlibs")) {
			// skip the doubledlibs entry
			continue;
		    }

		    Path path = FileSystems.getDefault().getPath(dep);
		    if (path.toFile().isDirectory()) {
			// The directory itself is added so loose class files load. The walk with depth 1 then
			// looks only at its direct children for jars and wars, so nested folders are not
			// searched.
			urls.add(path.toUri().toURL());
			try (Stream<Path> walk = Files.walk(path, 1)) {
			    walk.forEach(f -> {
				String filename = f.toFile().getAbsolutePath();
				if (filename.endsWith(".war")) {
				    extractLibsFromWarFile(urls, f.toFile());
				} else if (filename.endsWith(".jar")) {
				    try {
					urls.add(f.toUri().toURL());
				    } catch (MalformedURLException e1) {
					String err = "Error extracting libraries from " + filename + ": "
						+ e1.getMessage();
					LOG.log(LogLevel.ERROR, err);
					throw new JapedoRuntimeException(err,
						new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
				    }
				}
			    });
			}
		    } else if (dep.endsWith(".war")) {
			extractLibsFromWarFile(urls, path.toFile());
		    } else if (dep.endsWith(".jar")) {
			urls.add(path.toUri().toURL());
		    } else {
			LOG.log(LogLevel.WARN,
				"skip unknown type of dependency. Only directories, .war and .jar files are supported: "
					+ dep);
		    }
		} catch (IOException e) {
		    String err = "Error extracting libraries from " + dep + ": " + e.getMessage();
		    LOG.log(LogLevel.ERROR, err);
		    throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
		}
	    } // end for loop

	}

	for (URL u : urls) {
	    LOG.log(LogLevel.DEBUG, u.toString());
	}
	return urls.stream().toArray(URL[]::new);
    }

    private void extractLibsFromWarFile(Set<URL> urls, File file) {
	String filename = file.getAbsolutePath();
	Path path;

	// A war is unpacked into a folder named after the war file under the temp directory, e.g.
	// app.war goes to the temp directory plus "app.war". When that folder exists, extraction is
	// skipped and its contents are reused.
	String tempdirName = tempDirectory + File.separator + file.getName();
	File tempDir = new File(tempdirName);
	if (!tempDir.exists()) {
	    LOG.info("extract " + tempDir);
	    // Uses the jar tool of the running Java installation with -xf on the war's absolute path;
	    // any Throwable from the command becomes a JapedoRuntimeException.
	    String executable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jar";
	    String command = " -xf " + filename;

	    try {
		Main.executeShellCommand(tempDir, executable, command, 15);
	    } catch (Throwable e) {
		String err = "Error extracting libraries from " + filename + ": " + e.getMessage();
		LOG.log(LogLevel.ERROR, err);
		throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
	    }
	}

	path = FileSystems.getDefault()
		.getPath(tempdirName + File.separator + "WEB-INF" + File.separator + "classes" + File.separator);
	if (Files.isDirectory(path)) {
	    try {
		urls.add(path.toUri().toURL());
	    } catch (MalformedURLException e) {
		String err = "Error extracting libraries from " + filename + ": " + e.getMessage();
		LOG.log(LogLevel.ERROR, err);
		throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
	    }
	}
	path = FileSystems.getDefault().getPath(tempdirName + File.separator + "WEB-INF" + File.separator + "lib");
	if (Files.isDirectory(path)) {
	    try {
		// The walk has no depth limit and no extension filter, so the lib folder itself and every
		// file and folder below it are added.
		try (Stream<Path> walk = Files.walk(path)) {
		    walk.forEach(f -> {
			try {
			    urls.add(f.toUri().toURL());
			} catch (MalformedURLException e1) {
			    String err = "Error extracting libraries from " + filename + ": " + e1.getMessage();
			    LOG.log(LogLevel.ERROR, err);
			    throw new JapedoRuntimeException(err, new AnalyzeError(ErrorType.CLASSPATH_ERROR, err));
			}
		    });
		}
	    } catch (IOException e) {
		throw new RuntimeException(e);
	    }
	}
    }
}
