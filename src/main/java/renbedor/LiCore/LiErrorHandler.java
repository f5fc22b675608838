/*
 * A checked exception that carries a RenbedorResponse code beside its message, so callers and
 * tests can tell failures apart by code.
 */
package renbedor.LiCore;

/** An SDK call that failed, with the reason as a RenbedorResponse. */
public class LiErrorHandler extends Exception {
    public enum RenbedorResponse {SESSION_NOT_INITIALIZE, INITIALIZE_FAILED, SIGNATURE_FAILED}

    public final RenbedorResponse response;

    public LiErrorHandler(RenbedorResponse response, String message) {
        super(message);
        this.response = response;
    }
}
