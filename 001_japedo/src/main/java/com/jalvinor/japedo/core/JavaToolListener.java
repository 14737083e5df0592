/*
 * Receives compiler diagnostics and sorts them by kind. Errors become COMPILATION_ERROR entries in
 * the list handed to the constructor, so the caller sees them in its own list. Warnings and every
 * other kind are only logged. Errors whose text carries the javadoc message key are logged at
 * DEBUG and not collected.
 */
package com.jalvinor.japedo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

public class JavaToolListener implements DiagnosticListener<JavaFileObject> {
	private final static Logger LOG = Logger.getLogger(JavaToolListener.class.getName());

	private List<AnalyzeError> errors = new ArrayList<>();

	public JavaToolListener(List<AnalyzeError> li) {
		this.errors = li;
	}

	@Override
	public void report(Diagnostic<? extends JavaFileObject> d) {
		try {
			if (d.getKind() == Diagnostic.Kind.ERROR) {
				String message = d.toString();
				if (message.contains("key=javadoc.err.msg arguments=javadoc")) {
					LOG.log(LogLevel.DEBUG, message);
				} else {
					errors.add(new AnalyzeError(ErrorType.COMPILATION_ERROR, d.toString()));
				}
			} else if (d.getKind() == Diagnostic.Kind.WARNING) {
				LOG.log(LogLevel.WARN, d.getMessage(Locale.getDefault()));
			} else {
				LOG.log(LogLevel.DEBUG, d.getKind() + ": " + d.getMessage(Locale.getDefault()));
			}
		} catch (Exception e) {
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
		}
	}
}
