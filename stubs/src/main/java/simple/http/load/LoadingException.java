// Stand-in for simple.http.load.LoadingException of the old Simple web server (simple.http
// packages), which no registry serves: a service could not be loaded or prepared.
package simple.http.load;

/**
 * Thrown while loading or preparing a service; unchecked, since services throw it from prepare.
 */
public class LoadingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoadingException(String message) {
        super(message);
    }

    public LoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
