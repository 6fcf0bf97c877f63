/*
 * Binds CursorResultSet to OfflineSession, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.OfflineSession;

public class OfflineSessionCursorResultSet extends CursorResultSet<OfflineSession> 
{

}
