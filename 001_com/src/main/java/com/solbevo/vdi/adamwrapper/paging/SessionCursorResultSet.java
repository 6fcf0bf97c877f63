/*
 * Binds CursorResultSet to Session, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.Session;

public class SessionCursorResultSet extends CursorResultSet<Session> 
{

}
