/*
 * Declares a package-private class that has no fields or methods.
 */
package ca.pelvirex.repository;

class QueryRow {

}
