/*
 * Read view of a wiki sheet: name, body, permission and edit check.
 */
package ca.pelvirex.web.wiki;

import ca.pelvirex.security.permission.Permission;

public interface Sheet {

    String getName();

    String getBody();

    Permission getPermission();

    boolean canEdit();

}
