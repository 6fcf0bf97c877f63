/*
 * Emits, at low frequency, a single record for this connection server keyed by its scrubbed node
 * ID. The record flags whether a JmpServerUrl is configured and reports login counts by source,
 * read from the login counter shared through CEIP. The counters are reset once all three are read,
 * so each sample covers only logins since the previous reset.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.config.ConfigurationFactory;
import com.solbevo.vdi.ceip.config.IConfiguration;
import com.solbevo.vdi.ceip.perf.CountPerf;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VACConnectionServerCollector implements ICollector {

   private static final Logger logger = Logger.getLogger(VACConnectionServerCollector.class);
   /**
    * The configuration is fetched once when the class loads and is shared by every instance.
    */
   private static final IConfiguration configuration = ConfigurationFactory.getInstance().getConfiguration();

   @Override
   public Frequency getFrequency() {
      return Frequency.LOW;
   }

   /**
    * Sampling collection method. Gets data from various components.
    *
    * @return recordList
    */
   @Override
   public IRecordList sample() {
      IRecordList records = RecordFactory.getInstance().getRecordList();

      // One record per connection server, keyed by its scrubbed node ID.
      IRecord connectionServerRecord = RecordFactory.getInstance().getVacRecord("hzn_connection_server",
            CEIP.getScrubbedNodeID());
      Map<String, Object> body = connectionServerRecord.getBody();
      // A missing setting (default null) or a blank one gives false.
      body.put("jmp_enabled", StringUtils.isNotBlank(configuration.get("JmpServerUrl", null)));
      CountPerf vacLoginCounts = CEIP.getVACLoginPerf();
      body.put("leo_logins", vacLoginCounts.getCount("leo"));
      body.put("jmp_logins", vacLoginCounts.getCount("jmp"));
      body.put("helpdesk_usage", vacLoginCounts.getCount("helpdesk"));
      body.put("prod_ver", Version.getVersion());

      // Resetting after the reads, not before, keeps this sample's counts in the record.
      vacLoginCounts.resetAll();

      records.add(connectionServerRecord);

      return records;
   }
}
