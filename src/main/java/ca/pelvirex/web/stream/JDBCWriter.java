/*
 * Runs a subclass's doStream on one connection from the JDBC repository. It commits when doStream
 * returns true and rolls back when it returns false or throws, and it closes the connection in
 * every case.
 */
package ca.pelvirex.web.stream;

import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

public abstract class JDBCWriter implements ResultWriter {

  public final void write(PrintWriter out, Element streamElem, QueryParams params)
      throws Throwable {
    try {
      // The repository must be a JDBCRepository, or this cast throws before any connection exists.
      Connection conn = ((JDBCRepository) RepositoryManager.getRepository())
          .createSQLConnection();
      try {

        if (doStream(out, streamElem, params, conn)) {
          conn.commit();
        } else {
          conn.rollback();
        }

      } catch (Throwable t) {
        conn.rollback();
        throw t;
      } finally {
        conn.close();
      }
    } catch (SQLException e) {
      throw new WebException("Error streaming", e);
    }
  }

  public abstract boolean doStream(PrintWriter out, Element streamElem, QueryParams params,
      Connection conn) throws WebException, Throwable;

}
