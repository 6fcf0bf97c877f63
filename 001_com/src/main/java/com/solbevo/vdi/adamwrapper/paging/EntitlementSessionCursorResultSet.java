/*
 * Binds CursorResultSet to EntitlementSession, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.EntitlementSession;

public class EntitlementSessionCursorResultSet extends CursorResultSet<EntitlementSession> 
{

}
