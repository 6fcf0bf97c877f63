package com.jaldetro.directory.util;

import com.jaldetro.directory.api.AdGetOrgUnitResponse;
import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.model.AdDomain;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrgUnitSyncUtil {
  private static final Logger log = LogManager.getLogger();

  private static final String TMP_DIR = "tmp";
  private static final String CACHE_BASE_DIR = "ouCache";
  private static final String JSON_EXT = ".json";
  private static final String ORG_UNIT_EXT = ".ou";

  private static final String NUM_RESULTS_KEY = "numResults";
  private static final String MAX_RESULTS_KEY = "maxResults";
  private static final String AVAIL_ORG_UNITS_KEY = "availOrgUnits";
  private static final String NUM_ORG_UNITS_KEY = "numOrgUnits";
  private static final String MAX_ORG_UNITS_KEY = "maxOrgUnits";
  private static final String ELAPSED_TIME_MS_KEY = "elapsedTimeMs";
  private static final String ORG_UNIT_FILE_KEY = "orgUnitFile";
  private static final String VERSION_KEY = "version";

  private static final GlobalPropertyCache gpc = GlobalPropertyCache.getInstance();

  public static void persistOrgUnitsResponse(AdDomain domain, AdGetOrgUnitResponse response,
      List<String> orgUnits) throws Exception {
    // Shared basename for the .ou and .json pair, e.g. "CORP-123456", so a manifest and its org
    // unit file can be matched by name.
    String basename = String.format("%s-%d", domain.getNetbiosName(), System.currentTimeMillis());

    // Sort the org unit list and write to a file
    orgUnits.sort(String.CASE_INSENSITIVE_ORDER);
    File orgUnitFile = writeLinesToFile(basename, ORG_UNIT_EXT, orgUnits);

    // Create a 'version' string based on the SHA-1 digest of the written org unit file. So given the
    // same set of org units the version will be the same and the version will change if and only if
    // some org unit string has been added/removed/changed.
    String version = new DigestUtils("SHA-1").digestAsHex(orgUnitFile);
    response.setVersion(version);

    // Must come after setVersion, because the manifest writes response.getVersion().
    File manifestFile = writeOrgUnitResponseToFile(basename, JSON_EXT, orgUnitFile, response);

    response.setOrgUnitFile(orgUnitFile);
    response.setOrgUnitMetaDataFile(manifestFile);
  }

  public static void cleanupOldCacheFiles(Set<String> protectedFiles) {
    // Delete any file older than twice the "force full sync" interval.
    int forceFullSyncIntervalMins =
        gpc.getValue("ad.orgUnit.force.full.sync.interval.mins",
            GlobalPropertyConstants.DEFAULT_OU_FORCE_FULL_SYNC_INTERVAL_MINS_VALUE).intValue();
    // e.g. an interval of 60 minutes removes unprotected files older than 120 minutes.
    deleteFilesOlderThanMins(2 * forceFullSyncIntervalMins, protectedFiles);
  }

  // @formatter:off
  /*
   * Binary Search a full domain org unit file for prefix match Perf: O(log(N) + M) where M is the
   * size of maxResults
   */
  // @formatter:on
  public static List<String> searchOrgUnits(File ouFile, String searchPrefix, String domainContext,
      int maxResults) throws Exception {
    // Shortest possible org unit line: "OU=" (3) plus one character = 4 bytes.
    long minOrgUnitLen = "OU=".length() + 1;
    List<String> matches = new ArrayList<String>();

    // An EOFException from readLine ends the search, and the matches gathered so far are returned.
    try (RandomAccessFile raf = new RandomAccessFile(ouFile, "r")) {
      int result = -1;
      long low = 0;
      long high = raf.length();

      while (low < high) {
        // Computing the midpoint from the span avoids overflow of low + high.
        long mid = low + ((high - low) / 2);

        // mid usually lands inside a line, so back up to that line's start before reading a whole
        // line.
        raf.seek(mid);
        seekToPreviousLine(raf);
        String currentLine = readLine(raf);

        // Case-insensitive, to match the order the file was sorted in by persistOrgUnitsResponse.
        result = currentLine.compareToIgnoreCase(searchPrefix);

        /*
         * The file holds one org unit per line, sorted case-insensitively. Stop on an exact match,
         * or once the byte span between low and high is smaller than the shortest possible org
         * unit line ("OU=" plus one character).
         */
        if (result == 0 || high - low < minOrgUnitLen) {
          addOrgUnitIfStartsWithPrefix(currentLine, searchPrefix, domainContext, matches);
          break;
        }
        if (result < 0) {
          low = mid + 1;
        } else if (result > 0) {
          high = mid - 1;
        }
      }

      // The file pointer now sits just after the last line read, so this scans forward from there.
      addAdditionalMatches(raf, searchPrefix, domainContext, maxResults, matches);
    } catch (EOFException eof) { // NOSONAR
      // We are at the end of the file
    }

    return matches;
  }

  private static boolean addOrgUnitIfStartsWithPrefix(String ou, String searchPrefix,
      String domainContext, List<String> matches) throws IOException {
    if (StringUtils.startsWithIgnoreCase(ou, searchPrefix)) {
      matches.add(ou + "," + domainContext);
      return true;
    }

    return false;
  }

  /**
   * Reads forward until maxResults is reached. Non-matching lines before the first match are
   * skipped. i counts lines read rather than matches, so skipped lines also use up the budget.
   */
  private static void addAdditionalMatches(RandomAccessFile raf, String searchPrefix,
      String domainContext, int maxResults, List<String> matches) throws IOException {
    // If we are already at the end then return immediately
    if (raf.length() - raf.getFilePointer() <= 0) {
      return;
    }
    try {
      int i = matches.size();
      while (i++ < maxResults) {
        String currentLine = readLine(raf);
        // The file is sorted, so once a match has been found the first non-matching line ends the run
        if (addOrgUnitIfStartsWithPrefix(currentLine, searchPrefix, domainContext, matches)) {
          continue;
        }
        if (matches.size() <= 0) {
          continue;
        } else {
          break;
        }
      }
    } catch (EOFException eof) { // NOSONAR
      // We are at the end of the file
    }
  }

  /**
   * Reads bytes up to "\n", "\r" or "\r\n" and decodes them as UTF-8 only at the end, so
   * multi-byte characters stay intact. A final line with no terminator raises EOFException instead
   * of being returned.
   */
  private static String readLine(RandomAccessFile raf) throws IOException {
    ByteBuf bb = Unpooled.buffer();
    int c = -1;
    while ((c = raf.read()) != -1 && c != '\n') {
      if (c == '\r') {
        // Read ahead - if next char is \n then gulp it
        long pos = raf.getFilePointer();
        c = raf.read();
        if (c != '\n') {
          raf.seek(pos);
        }
        break;
      }
      bb.writeByte(c);
    }
    // We are at the end of the file
    if (c == -1) {
      throw new EOFException();
    }
    return bb.toString(0, bb.readableBytes(), CharsetUtil.UTF_8);
  }

  /**
   * Leaves the pointer at the start of the line containing the current position. If that position
   * is on a terminator, it moves into the preceding line.
   */
  private static void seekToPreviousLine(RandomAccessFile raf) throws IOException {
    int c = -1;
    long pos = raf.getFilePointer();

    // Skip back past our immediate line feed
    if (pos > 2) {
      c = raf.read();
      if (c == '\r' || c == '\n') {
        pos -= 2;
      }
    }

    // Scan backwards till we find a line feed, or reach the beginning of the file
    do {
      // Every line is at least 4 bytes plus a terminator, so no line other than the first can
      // start this close to 0.
      if (pos < "OU=".length() + 1) {
        raf.seek(0);
        break;
      }
      --pos;
      raf.seek(pos);
      c = raf.read();
    } while (c != '\r' && c != '\n' && pos > 0);
  }

  /**
   * tmp/ouCache is relative, so it resolves against the process working directory. It is created
   * on first use.
   */
  private static File getCacheFile(String prefix, String suffix) throws Exception {
    Path path = FileSystems.getDefault().getPath(TMP_DIR, CACHE_BASE_DIR);
    if (Files.notExists(path)) {
      Files.createDirectories(path);
    }

    path = FileSystems.getDefault().getPath(TMP_DIR, CACHE_BASE_DIR, prefix + suffix);
    return path.toFile();
  }

  private static File writeLinesToFile(String prefix, String suffix, List<String> lines)
      throws Exception {
    File file = getCacheFile(prefix, suffix);

    // Written as UTF-8 to match readLine. newLine emits the platform separator, and readLine
    // accepts both "\n" and "\r\n".
    try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
      BufferedWriter writer = new BufferedWriter(fw);

      for (String line : lines) {
        writer.write(line);
        writer.newLine();
      }

      // Only fw is closed by try-with-resources, so the BufferedWriter must be flushed here or
      // buffered lines are lost.
      writer.flush();
    }

    return file;
  }

  private static File writeOrgUnitResponseToFile(String prefix, String suffix, File orgUnitFile,
      AdGetOrgUnitResponse response) throws Exception {
    File file = getCacheFile(prefix, suffix);

    JsonFactory jsonFactory = new JsonFactory();

    try (FileOutputStream fos = new FileOutputStream(file);
        JsonGenerator jsonGen = jsonFactory.createGenerator(fos, JsonEncoding.UTF8);) {
      jsonGen.setPrettyPrinter(new DefaultPrettyPrinter());

      jsonGen.writeStartObject();

      jsonGen.writeNumberField(NUM_RESULTS_KEY, response.getNumResults());
      jsonGen.writeNumberField(MAX_RESULTS_KEY, response.getMaxResults());
      jsonGen.writeNumberField(AVAIL_ORG_UNITS_KEY, response.getAvailOrgUnits());
      jsonGen.writeNumberField(NUM_ORG_UNITS_KEY, response.getNumOrgUnits());
      jsonGen.writeNumberField(MAX_ORG_UNITS_KEY, response.getMaxOrgUnits());
      jsonGen.writeNumberField(ELAPSED_TIME_MS_KEY, response.getElapsedTimeMs());
      // Only the file name is stored, not its path.
      jsonGen.writeStringField(ORG_UNIT_FILE_KEY, orgUnitFile.getName());
      jsonGen.writeStringField(VERSION_KEY, response.getVersion());

      jsonGen.writeEndObject();
    }

    return file;
  }

  /**
   * protectedFiles is matched against canonical paths, so callers must pass canonical paths. Any
   * exception stops the cleanup and is logged, not rethrown.
   */
  private static void deleteFilesOlderThanMins(int maxAgeInMins, Set<String> protectedFiles) {
    Path path = null;
    try {
      path = FileSystems.getDefault().getPath(TMP_DIR, CACHE_BASE_DIR);

      File dir = path.toFile();
      if (!dir.exists()) {
        return;
      }

      long maxAge = TimeUnit.MINUTES.toMillis(maxAgeInMins);

      for (File file : dir.listFiles()) {
        if (protectedFiles.contains(file.getCanonicalPath())) {
          log.debug("Skipping protected cache file: {}", file.getCanonicalPath());
        } else {
          long ageInMillis = new Date().getTime() - file.lastModified();
          if (ageInMillis > maxAge) {
            log.debug("Deleting old cache file: {}", file.getCanonicalPath());
            FileUtils.deleteQuietly(file);
          }
        }
      }
    } catch (Exception e) {
      log.error("Caught exception whilst cleaning files in {}: {}", path, e.getMessage());
      log.debug("Exception details: ", e);
    }
  }
}
