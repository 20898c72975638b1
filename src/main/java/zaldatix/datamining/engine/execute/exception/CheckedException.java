package zaldatix.datamining.engine.execute.exception;

/**
 * A node's config or the platform's answer is not usable.
 */
public class CheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CheckedException(String message) {
		super(message);
	}

}
