/*
 * Wraps a JSON error, keeping its message and its cause.
 */
package renbedor.LiJson;

/** A JSON read or write of LiJSONObject that failed. */
public class LiJSONException extends Exception {
    public LiJSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
