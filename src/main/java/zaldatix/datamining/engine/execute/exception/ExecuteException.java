/*
 * Unchecked error for a node that fails while running, such as an unknown node type or a failed
 * reflective construction.
 */
package zaldatix.datamining.engine.execute.exception;

/**
 * A node failed while it ran.
 */
public class ExecuteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecuteException(String message) {
		super(message);
	}

	public ExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

}
