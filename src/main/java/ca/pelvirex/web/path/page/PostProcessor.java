/*
 * Declares no members; implementing it, as DOMTagProcessor does, is the whole contract.
 */
package ca.pelvirex.web.path.page;

public interface PostProcessor {

}
