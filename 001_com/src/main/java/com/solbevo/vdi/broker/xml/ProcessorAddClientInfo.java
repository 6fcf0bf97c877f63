package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.collector.ScrubUtil;
import com.solbevo.vdi.ceip.collector.VACClientCollector;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.calvero.pae.profile.model.PAEContext;

import org.dom4j.Element;

/**
 * Implement AddClientInformation.
 *
 * Collected data is keyed on a hash of the location id, so the location isn't trackable.
 */
public class ProcessorAddClientInfo extends AbstractProcessor
{
  /**
   * Compared case-insensitively against the entity-type parameter.
   */
  private final String timingProfilerType = "TIMINGPROFILER";

  /** Logger instance for this class. */
  static final Logger logger = Logger.getLogger(ProcessorAddClientInfo.class);

  /** Request associated with this instance. */
  private HttpServletRequest request;

  /**
   * Return the object if it is not null.
   */
  private static Object requireNonNull(Object Obj)
  {
    // The SyntaxException is caught in processRequest2, which returns without setting a result.
    if (Obj == null)
    {
      throw new SyntaxException();
    }
    return Obj;
  }

  /**
   * Get a required parameter. Parameters are typically used for entity-type and data-type identification.
   */
  private String getRequiredParameter(String paramName)
  {
    return (String) requireNonNull(getRequiredArgument(this.request, paramName));
  }

  /**
   * Get a required value for 'element'.'valueName'.
   */
  private String getRequiredValue(Element element, String valueName)
  {
    return (String) requireNonNull(getRequiredAttribute(this.request, element, valueName));
  }

  /**
   * No timing profiler is used for this message.
   */
  @Override
  protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler()
  {
    return null;
  }

  /**
   * Process an AddClientInformation message.
   *
   * The values in "stat" elements are scrubbed as requested by their scrub value. The collected data
   * is stored in the PAE context and then handed to the timing profiler task or, when CEIP is enabled,
   * to the client data collector. A missing required value ends processing without a result.
   */
  @Override
  protected final void processRequest2(HttpServletRequest request)
  {
    // Stored for the helper methods, which read from this.request rather than taking it as a
    // parameter.
    this.request = request;
    try
    {
      String locationId, entityType, entityStringId, dataType;

      locationId = LocalizedMessageSource.getLocationId(this.request);
      // Without a location.id cookie, nothing is collected and no result is set.
      if (locationId == null) {
        ProcessorAddClientInfo.logger.warn("Request must provide location.id cookie, ignoring request");
        throw new SyntaxException();
      }
      // Only the hash is kept; the raw location id is never passed to the collectors.
      locationId = ScrubUtil.hash(locationId).toString();

      entityType = getRequiredParameter("entity-type");
      // The entity-id element must exist, but an unknown scrub value leaves entityStringId null
      // rather than failing.
      entityStringId = (String) scrubStatValue((Element) requireNonNull(getRequiredChildElement(this.request, this.messageElement, "entity-id")));
      dataType = getRequiredParameter("data-type");

      HashMap clientVersionMap = new HashMap();

      // Only direct children are read here; nested maps and lists are handled by recursion.
      for (Object ePtr : this.messageElement.elements())
      {
        if (!(ePtr instanceof Element))
        {
          continue; // Skip text, comments, etc.
        }

        Element e = (Element) ePtr;

        String nameStr = getAttributeValue(e, "name");
        // A child without a name attribute is skipped.
        if (nameStr == null)
        {
          continue;
        }

        Object result;
        switch (e.getName())
        {
        case "stat":
          result = scrubStatValue(e);
          break;
        case "stat-map":
          result = parseEntryMap(e);
          break;
        case "stat-list":
          result = parseItemList(e);
          break;
        default:
          continue;
        }
        // Null results, from an unknown scrub value or an empty map or list, are left out of the
        // map.
        if (result != null)
          clientVersionMap.put(nameStr, result);
      }

      PAEContext context = PAEContext.getContext(this.request);
      context.setClientVersion(clientVersionMap);

      if (timingProfilerType.equalsIgnoreCase(entityType))
      {
        // Each such request gets its own thread. shutdown lets the queued task run to completion
        // and returns without waiting for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ClientVersionTask(entityStringId, clientVersionMap));
        executor.shutdown();
      }
      else if (CEIP.isEnabled())
      {
        VACClientCollector myHarvester = new VACClientCollector();
        myHarvester.harvestClientData(locationId, entityType, entityStringId, dataType, clientVersionMap);
      }

      // A result is set only when every required value was present.
      result = new Result();
    }
    catch (SyntaxException e)
    {
      // Any missing required value ends processing here, leaving result unset.
      return;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isAuthRequired()
  {
    return true;
  }

  /**
   * Scrub value and return an Object that is either a String, or null.
   */
  private Object scrubStatValue(Element statElement)
  {
    // A missing scrub attribute throws SyntaxException, even in deeply nested entries, and aborts
    // the whole message.
    String scrubOption = getRequiredValue(statElement, "scrub");
    String valueStr  = statElement.getStringValue();

    // The match is case-sensitive; any other value discards the entry by returning null.
    switch (scrubOption)
    {
    case "NONE":
      return valueStr;
    case "HASH":
      return ScrubUtil.getHashScrubber().scrub(valueStr);
    case "PATH":
      return ScrubUtil.getPathScrubber().scrub(valueStr);
    // unknown type, so just discard
    }

    return null;
  }

  /**
   * Reads entry, entry-map and entry-list children keyed by their key attribute. Returns null when
   * nothing usable was found, so the caller leaves the key out.
   */
  private Map parseEntryMap(Element mapElement)
  {
    Map res = new HashMap<>();

    for (Object ePtr : mapElement.elements())
    {
      if (!(ePtr instanceof Element))
      {
        continue; // Skip text, comments, etc.
      }

      Element e = (Element) ePtr;

      String nameStr = getAttributeValue(e, "key");
      if (nameStr == null)
      {
        continue;
      }

      Object result;
      switch (e.getName())
      {
      case "entry":
        result = scrubStatValue(e);
        break;
      case "entry-map":
        result = parseEntryMap(e);
        break;
      case "entry-list":
        result = parseItemList(e);
        break;
      default:
        continue;
      }
      if (result != null)
        res.put(nameStr, result);
    }

    if (res.size() == 0)
      return null;
    return res;
  }

  /**
   * Reads item, item-map and item-list children in document order. Returns null when empty.
   */
  private List parseItemList(Element listElement)
  {
    List res = new ArrayList();

    for (Object ePtr : listElement.elements())
    {
      if (!(ePtr instanceof Element))
      {
        continue; // Skip text, comments, etc.
      }

      Element e = (Element) ePtr;

      Object result;
      switch (e.getName())
      {
      case "item":
        result = scrubStatValue(e);
        break;
      case "item-map":
        result = parseEntryMap(e);
        break;
      case "item-list":
        result = parseItemList(e);
        break;
      default:
        continue;
      }
      if (result != null)
        res.add(result);
    }

    if (res.size() == 0)
      return null;
    return res;
  }

  /**
   * Thrown when a required value is missing from the request.
   */
  static class SyntaxException extends RuntimeException
  {
    /** Serialization identifier. */
    private static final long serialVersionUID = 1L;
  }

    /**
     * Hands the timing statistics a client reported (entity type TIMINGPROFILER) to the log of
     * timing data, off the request thread.
     */
    private static final class ClientVersionTask implements Runnable {
        private final String entityId;
        private final Map stats;

        ClientVersionTask(String entityId, Map stats) {
            this.entityId = entityId;
            this.stats = stats;
        }

        @Override
        public void run() {
            StringBuilder sb = new StringBuilder("Client timing profile");
            sb.append(" [").append(entityId).append(']');
            for (Object o : stats.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
            ProcessorAddClientInfo.logger.info(sb.toString());
        }
    }
}
