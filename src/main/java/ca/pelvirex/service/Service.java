package ca.pelvirex.service;

import ca.pelvirex.java.annotations.Register;

/**
 * Marker of a service interface; implementations are listed in the registry.
 */
@Register
public interface Service {
}
