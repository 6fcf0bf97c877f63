package com.solbevo.vdi.ceip;

import java.util.List;

/**
 * An ordered list of records, as collectors return them and spools hand them out.
 */
public interface IRecordList extends List<IRecord>
{
}
