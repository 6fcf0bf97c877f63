package com.solbevo.vdi.ceip;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Makes the records and record lists the collectors fill.
 */
public class RecordFactory
{
   /** Entity type given to records of the VAC tables. */
   static final String VAC_ENTITY = "VAC";

   /** Entity type given to the VAC operational data record. */
   static final String VAC_OPERATIONAL_ENTITY = "VAC_OPERATIONAL";

   private static final RecordFactory instance = new RecordFactory();

   private RecordFactory()
   {
   }

   public static RecordFactory getInstance()
   {
      return instance;
   }

   private static IRecord newRecord(final String name, final String entityType, final String entityId, final String dataType)
   {
      return new Record(name, entityType, entityId, dataType, System.currentTimeMillis(), new LinkedHashMap<>());
   }

   /**
    * @return a new, empty record list
    */
   public IRecordList getRecordList()
   {
      return new VectorRecordList();
   }

   /**
    * A record about one entity, named after its entity type.
    */
   public IRecord getRecord(final IRecord.EntityType type, final String id)
   {
      return newRecord(type.name().toLowerCase(), type.name(), id, null);
   }

   /**
    * A record about one entity, named by the collector's local unique suffix.
    */
   public IRecord getRecord(final IRecord.EntityType type, final String id, final String recordSuffix)
   {
      return newRecord(type.name().toLowerCase() + "/" + recordSuffix, type.name(), id, null);
   }

   /**
    * A record with an explicit name, entity type and data type, as the agent reports them.
    */
   public IRecord getRecord(final String recordName, final String entityType, final String entityId, final String dataType)
   {
      return newRecord(recordName, entityType, entityId, dataType);
   }

   /**
    * A row of the VAC table named table, keyed by key.
    */
   public IRecord getVacRecord(final String table, final String key)
   {
      return newRecord(table, VAC_ENTITY, key, null);
   }

   /**
    * The row of the VAC operational table named table, keyed by key.
    */
   public IRecord getVacOperationalRecord(final String table, final String key)
   {
      return newRecord(table, VAC_OPERATIONAL_ENTITY, key, null);
   }

   /**
    * Reads a record back from its text form ({@link IRecord#toString()}).
    *
    * @throws IOException if the text is not a record
    */
   public IRecord parseRecord(final String text) throws IOException
   {
      return Record.fromJson(text);
   }
}
