/*
 * Unchecked exception that can carry a set of analysis errors and a flag. Only the message-only
 * constructor sets the flag. The error set starts empty unless one error is added to it or a
 * caller's set is adopted.
 */
package com.jalvinor.japedo.core;

import java.util.HashSet;
import java.util.Set;

public class JapedoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Set<AnalyzeError> errors = new HashSet<>();
    private boolean errorRegistered = false;

    public JapedoRuntimeException(String msg) {
        super(msg);
        errorRegistered = true;
    }

    public JapedoRuntimeException(String msg, AnalyzeError error) {
        super(msg);
        errors.add(error);
    }

    public JapedoRuntimeException(Throwable cause) {
        super(cause);
    }

    public JapedoRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public JapedoRuntimeException(String msg, Set<AnalyzeError> errs) {
        super(msg);
        // Replaces the default empty set with the caller's own set object, so later changes to
        // that set show through getErrors.
        errors = errs;
    }

    public boolean isErrorRegistered() {
        return errorRegistered;
    }

    /**
     * @return the errors
     */
    public Set<AnalyzeError> getErrors() {
        return errors;
    }

}
