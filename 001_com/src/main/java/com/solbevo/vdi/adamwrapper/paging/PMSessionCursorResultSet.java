/*
 * Binds CursorResultSet to PMSession, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.PMSession;

public class PMSessionCursorResultSet extends CursorResultSet<PMSession> 
{

}
