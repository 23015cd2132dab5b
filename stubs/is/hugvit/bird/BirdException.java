// Stand-in for the host framework's checked exception: thrown by hooks, database and file methods.
package is.hugvit.bird;

public class BirdException extends Exception {

	private static final long serialVersionUID = 1L;

	public BirdException(String message) {
		super(message);
	}

	public BirdException(Throwable cause) {
		super(cause);
	}

	public BirdException(String message, Throwable cause) {
		super(message, cause);
	}
}
