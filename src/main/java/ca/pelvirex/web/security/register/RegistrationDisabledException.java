package ca.pelvirex.web.security.register;

/**
 * An exception thrown when registration is disabled.
 *
 */
public class RegistrationDisabledException extends RuntimeException {
    /**
     * Unchecked, so interface methods need not declare it in their signatures.
     */
    private static final long serialVersionUID = 1L;
}
