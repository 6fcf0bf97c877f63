/*
 * Binds CursorResultSet to Desktop, adding no members of its own.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.Desktop;

public class DesktopCursorResultSet extends CursorResultSet<Desktop> 
{

}
