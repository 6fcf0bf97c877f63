package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.DefaultDALContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility for CEIP collectors implemented using DAL. The collector is constructed then scrubbers
 * must be added for record body properties.
 *
 *
 */
public class DALCollectorUtil
{
   private static enum CollectMode
   {
      /** Collect single object by ID. */
      SINGLETON_ID,

      /** Collect single object by attribute value as ID. */
      SINGLETON_ATTR,

      /** Collect filtered list of objects. */
      FILTER
   }

   /**
    * One shared factory instance serves every collector.
    */
   private static final RecordFactory                    RECORD_FACTORY = RecordFactory.getInstance();

   private final DALObjectStoreFactory                   storeFactory;
   private final CollectMode                             mode;
   private final AttrFilter                              filter;
   private final String                                  objectId;
   private final IRecord.EntityType                      entityType;
   private final AttrDefn<String>                        keyDefn;
   private final ScrubUtil.IScrubber                     keyScrubber;
   private final String                                  singletonRecordId;
   private final String                                  recordSuffix;
   private final Map<AttrDefn<?>, ScrubUtil.IScrubber>   attrScrubbers  = new HashMap<>();

   /**
    * Constructor.
    * @param theStoreFactory factory to fetch object store.
    * @param theMode collector mode
    * @param theFilter filter for filter mode. Must be null for other modes.
    * @param theObjectId object ID for singleton modes. Must be null for filter mode.
    * @param theEntityType type of entity to collect.
    * @param theKeyDefn attribute for key value to uniquely identify the object.
    * @param theKeyScrubber scrubber for key value used as record ID. Should not be null, use null scrubber if needed.
    * @param theSingletonRecordId Record ID to use for singleton collector ID mode.
    * @param theRecordSuffix local unique identifier within the CEIP agent.
    */
   private DALCollectorUtil(final DALObjectStoreFactory theStoreFactory, final CollectMode theMode, final AttrFilter theFilter, final String theObjectId, final IRecord.EntityType theEntityType, final AttrDefn<String> theKeyDefn, final ScrubUtil.IScrubber theKeyScrubber, final String theSingletonRecordId, final String theRecordSuffix)
   {
      storeFactory = theStoreFactory;
      mode = theMode;
      filter = theFilter;
      objectId = theObjectId;
      entityType = theEntityType;
      keyDefn = theKeyDefn;
      keyScrubber = theKeyScrubber;
      singletonRecordId = theSingletonRecordId;
      recordSuffix = theRecordSuffix;
   }


   /**
    * In SINGLETON_ID mode the supplied record ID is used unscrubbed, and the key scrubber (null in
    * that mode) is never called. In the other modes the key comes from keyDefn, or from the
    * object's own ID when keyDefn is null, and must pass through a non-null keyScrubber.
    */
   private IRecord buildRecord(final DALObjectStore.DALPartialObject object)
   {
      final String id;
      if (mode == CollectMode.SINGLETON_ID)
      {
         id = singletonRecordId;
      }
      else
      {
         final String key = (keyDefn == null ? object.getObjectId() : object.get(keyDefn));
         id = (String)keyScrubber.scrub(key);
      }

      final IRecord result = RECORD_FACTORY.getRecord(entityType, id, recordSuffix);
      final Map<String, Object> resultBody = result.getBody();

      for (Map.Entry<AttrDefn<?>, ScrubUtil.IScrubber> entry : attrScrubbers.entrySet())
      {
         final AttrDefn<?> attr = entry.getKey();
         final ScrubUtil.IScrubber scrubber = entry.getValue();
         // Every registered attribute is written, even when the scrubber returns null, so the body
         // can hold keys with null values. AgentRecordUtil, by contrast, drops them.
         resultBody.put(attr.getName(), scrubber.scrub(object.get(attr)));
      }

      return result;
   }

   /**
    * Sample objects as records and add to the record list.
    *
    * @param recordList list to hold records for spooling.
    */
   public void sample(final IRecordList recordList)
   {
      // The DAL context is closed when sampling ends, including on exceptions.
      try (DefaultDALContext dalCtx = DefaultDALContext.get())
      {
         // This is a copy, so fetching keyDefn for the record ID does not register it as a body
         // attribute. The key appears in the body only if it was added with addAttrDefn as well.
         final Set<AttrDefn<?>> attrDefns = new HashSet<>(attrScrubbers.keySet());
         if (keyDefn != null)
         {
            attrDefns.add(keyDefn);
         }
         final DALObjectStore store = storeFactory.createObjectStore(dalCtx, attrDefns);

         switch (mode)
         {
            // Both singleton modes fetch the same object by objectId; they differ only in how
            // buildRecord forms the record ID.
            case SINGLETON_ID:
            case SINGLETON_ATTR:
               final DALObjectStore.DALPartialObject partialObject = store.get(objectId);
               recordList.add(buildRecord(partialObject));
               break;
            case FILTER:
               // The paged result is closed before the DAL context that produced it.
               try (DALObjectStore.DALPagedResult objects = store.filter(filter))
               {
                  for (DALObjectStore.DALPartialObject object : objects)
                  {
                     recordList.add(buildRecord(object));
                  }
               }
               break;
         }
      }
   }

   /**
    * Add an attribute to collect. No scrubbing is applied to the value in the record body.
    *
    * @param attrDefn definition of attribute to collect.
    */
   public void addAttrDefn(final AttrDefn<?> attrDefn)
   {
      addAttrDefn(attrDefn, ScrubUtil.getNullScrubber());
   }

   /**
    * Add an attribute to collect with a scrubber to scrub the CEIP record body value.
    *
    * @param attrDefn definition of attribute to collect.
    * @param scrubber to apply to the value in the record body.
    */
   public void addAttrDefn(final AttrDefn<?> attrDefn, final ScrubUtil.IScrubber scrubber)
   {
      // A definition equal to one already present has its scrubber replaced, not duplicated.
      // Definitions are read on every sample, so additions take effect on the next sample.
      attrScrubbers.put(attrDefn, scrubber);
   }

   /**
    * Create collector for a filtered list of objects as records.
    *
    * @param storeFactory factory to fetch object store.
    * @param entityType type of entity to collect.
    * @param keyDefn attribute for key value to uniquely identify the object.
    * @param keyScrubber scrubber for key value used as record ID. Should not be null, use null scrubber if needed.
    * @param recordSuffix local unique identifier within the CEIP agent.
    * @return newly constructed collector
    */
   public static DALCollectorUtil createListCollector(final DALObjectStoreFactory storeFactory, final IRecord.EntityType entityType, final AttrDefn<String> keyDefn, final ScrubUtil.IScrubber keyScrubber, final String recordSuffix)
   {
      // Differs from createFilterCollector only in passing a null filter; which objects a null
      // filter selects is left to the object store.
      return new DALCollectorUtil(storeFactory, CollectMode.FILTER, null, null, entityType, keyDefn, keyScrubber, null, recordSuffix);
   }

   /**
    * Create collector for a list of filtered objects as records.
    *
    * @param storeFactory factory to fetch object store.
    * @param filter filter to select the objects to collect.
    * @param entityType type of entity to collect.
    * @param keyDefn attribute for key value to uniquely identify the object.
    * @param keyScrubber scrubber for key value used as record ID. Should not be null, use null scrubber if needed.
    * @param recordSuffix local unique identifier within the CEIP agent.
    * @return newly constructed collector
    */
   public static DALCollectorUtil createFilterCollector(final DALObjectStoreFactory storeFactory, final AttrFilter filter, final IRecord.EntityType entityType, final AttrDefn<String> keyDefn, final ScrubUtil.IScrubber keyScrubber, final String recordSuffix)
   {
      return new DALCollectorUtil(storeFactory, CollectMode.FILTER, filter, null, entityType, keyDefn, keyScrubber, null, recordSuffix);
   }

   /**
    * Create collector for a singleton object as a record.
    *
    * @param storeFactory factory to fetch object store.
    * @param objectId object ID of the singleton object.
    * @param entityType type of entity to collect.
    * @param keyDefn attribute for key value to uniquely identify the object.
    * @param keyScrubber scrubber for key value used as record ID. Should not be null, use null scrubber if needed.
    * @param recordSuffix local unique identifier within the CEIP agent.
    * @return newly constructed collector
    */
   public static DALCollectorUtil createSingletonCollector(final DALObjectStoreFactory storeFactory, final String objectId, final IRecord.EntityType entityType, final AttrDefn<String> keyDefn, final ScrubUtil.IScrubber keyScrubber, final String recordSuffix)
   {
      // keyDefn may be null, in which case the object's own ID is scrubbed and used as the record
      // ID.
      return new DALCollectorUtil(storeFactory, CollectMode.SINGLETON_ATTR, null, objectId, entityType, keyDefn, keyScrubber, null, recordSuffix);
   }

   /**
    * Create collector for a singleton object as a record where the record ID is provided
    * explicitly. Attributes for key are not fetched from the database.
    *
    * @param storeFactory factory to fetch object store.
    * @param objectId object ID of the singleton object.
    * @param entityType type of entity to collect.
    * @param recordId the ID that should be used for the record.
    * @param recordSuffix local unique identifier within the CEIP agent.
    * @return newly constructed collector
    */
   public static DALCollectorUtil createSingletonCollector(final DALObjectStoreFactory storeFactory, final String objectId, final IRecord.EntityType entityType, final String recordId, final String recordSuffix)
   {
      // No key attribute is fetched and no key scrubber is set, so recordId must already be the
      // final record ID.
      return new DALCollectorUtil(storeFactory, CollectMode.SINGLETON_ID, null, objectId, entityType, null, null, recordId, recordSuffix);
   }
}
