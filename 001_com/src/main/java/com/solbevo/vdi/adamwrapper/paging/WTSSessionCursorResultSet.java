/*
 * Binds CursorResultSet to WTSSession, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.WTSSession;

public class WTSSessionCursorResultSet extends CursorResultSet<WTSSession> 
{

}
