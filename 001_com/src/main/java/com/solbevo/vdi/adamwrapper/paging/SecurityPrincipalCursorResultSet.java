/*
 * Binds CursorResultSet to SecurityPrincipal, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;

public class SecurityPrincipalCursorResultSet extends CursorResultSet<SecurityPrincipal> 
{

}
