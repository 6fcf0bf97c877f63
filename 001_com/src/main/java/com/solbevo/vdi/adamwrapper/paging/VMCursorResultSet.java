/*
 * Binds CursorResultSet to VMwithSessionInfo, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.VMwithSessionInfo;

public class VMCursorResultSet extends CursorResultSet<VMwithSessionInfo> 
{

}
