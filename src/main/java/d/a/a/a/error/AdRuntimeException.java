/*
 * Unchecked exception that carries only a message; callers need not declare it.
 */
package d.a.a.a.error;

public class AdRuntimeException extends RuntimeException {
    public AdRuntimeException(String errorMessage) {
        super(errorMessage);
    }
}
