/*
 * Contract for committing one kind of user module. getHandled names the class handled, and
 * handleCommit receives the module, request parameters, repository connection and open
 * transaction.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.ObjectRepositoryException;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

public interface ModuleHandler {
  Class<?> getHandled();

  void handleCommit(UserModule module, QueryParams params,
      ObjectRepositoryConnection orc, Transaction tx) throws WebException,
      ObjectRepositoryException;
}
