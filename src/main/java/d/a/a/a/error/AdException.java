/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package d.a.a.a.error;

public class AdException extends Exception {
    public AdException(String errorMessage) {
        super(errorMessage);
    }
}
