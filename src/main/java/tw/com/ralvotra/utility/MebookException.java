package tw.com.ralvotra.utility;

/**
 * Thrown when a file can't be read as a syd book.
 */
public class MebookException extends Exception {
    private static final long serialVersionUID = 1L;

    public MebookException(String message) {
        super(message);
    }
}
