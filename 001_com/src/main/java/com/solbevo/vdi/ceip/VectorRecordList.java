package com.solbevo.vdi.ceip;

import java.util.Vector;

/**
 * Synchronised record list. Its text form is the records' JSON as one array.
 */
public class VectorRecordList extends Vector<IRecord> implements IRecordList
{
   private static final long serialVersionUID = 1L;

   @Override
   public synchronized String toString()
   {
      final StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < size(); i++)
      {
         if (i > 0)
         {
            sb.append(',');
         }
         sb.append(get(i));
      }
      return sb.append(']').toString();
   }
}
