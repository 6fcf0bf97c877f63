/*
 * Loads portal settings from a properties file into static fields that the filters read on each
 * request, and builds message bundles per session. init finds portal-links-web-client.properties
 * and reads the rebranding roots, the CSP switch and a custom CSP header from it. It then clears
 * the calling session's cached bundles so they are rebuilt. getResouceBundle returns the bundle
 * cached in the session, or builds one from a customized file under CUSTOM_BUNDLE_ROOT backed by
 * the packaged bundle. The statics are shared mutable state, so init must run before the filters
 * and the bundle lookup can see customized values.
 */
package com.solbevo.vdi.installer;

import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HTMLAccessApp {

   private static final String PORTAL_LINKS = "portal-links-web-client.properties";

   /**
    * Directory holding customized resources; null means rebranding is off, and CustomizedResource
    * then passes every request through.
    */
   public static String CUSTOM_RESOURCE_ROOT = null;
   public static String CUSTOM_ICON_ROOT = null;
   public static String CUSTOM_BUNDLE_ROOT = null;

   private static final String BASE_NAME = "com.solbevo.vdi.installer.i18n.bundle";

   /**
    * Starts as true, so CSP headers are sent until a loaded properties file sets enableCSP to
    * exactly false.
    */
   public static boolean ENABLE_CSP = true;
   public static String CUSTOM_CSP_HEADER = null;

   public static Properties PROPERTIES = null;

   private static final Logger LOGGER = Logger.getLogger(HTMLAccessApp.class);

   private static String OS = System.getProperty("os.name").toLowerCase();

   public static void init(HttpServletRequest request) {
      try {
         String p = InstallerUtils.determinePortalResourceLocation();
         // An empty result falls back to the COBRANDING environment variable; if that is unset, p
         // is null, the File constructor throws, and the outer catch logs it.
         if ("".equalsIgnoreCase(p)) {
            LOGGER.warn("Can not get the " + PORTAL_LINKS +" parent dir.  Using pre-defined environment var");
            p = System.getenv("COBRANDING");
            LOGGER.info("COBRANDING is " + p);
         }

         File portalResource = new File(new File(p),PORTAL_LINKS);
         // When the file is absent, none of the static fields change, so they keep their defaults
         // or the values from an earlier call.
         if (portalResource.exists()) {
            PROPERTIES = new Properties(); 
            try ( FileInputStream fis = new FileInputStream(portalResource)) {
               Dict.loadProperties(PROPERTIES, fis);
            }catch (IOException e) {
               LOGGER.error("Failed to load " + portalResource.getPath() + " because: " + e.getMessage());
               throw e;
            }
            
            // Boolean.valueOf accepts only a case-insensitive true; a missing key gives false,
            // which clears all three roots.
            boolean rebrandEnable = Boolean.valueOf(PROPERTIES.getProperty("rebrand.enable"));
            if (rebrandEnable) {
               String cobrandingLoc = PROPERTIES.getProperty("cobranding.location");
               if (cobrandingLoc != null && !"".equalsIgnoreCase(cobrandingLoc)) {
                  CUSTOM_RESOURCE_ROOT = cobrandingLoc;
                  // Icons and bundles sit in fixed subfolders, e.g. a location of /opt/brand gives
                  // /opt/brand/icons and /opt/brand/bundle.
                  CUSTOM_ICON_ROOT = new File(new File(CUSTOM_RESOURCE_ROOT),"icons").getAbsolutePath();
                  CUSTOM_BUNDLE_ROOT = new File(new File(CUSTOM_RESOURCE_ROOT),"bundle").getAbsolutePath();
               }else {
                  // Here the three roots keep whatever values they already held.
                  LOGGER.warn("Failed to get cobranding.location value");
               }
            }else {
               CUSTOM_RESOURCE_ROOT = null;
               CUSTOM_ICON_ROOT = null;
               CUSTOM_BUNDLE_ROOT = null;
            }
            if (request != null) {
               // Dropping the cached bundles makes the next getResouceBundle call on this session
               // rebuild them against the new roots; other sessions keep theirs.
               request.getSession().setAttribute("rb", null);
               request.getSession().setAttribute("prb", null);
            }
            // Only the exact string false disables CSP; a missing key or FALSE leaves it enabled.
            ENABLE_CSP = !"false".equals(PROPERTIES.getProperty("enableCSP"));
            // A null value here makes CSPFilter fall back to its built-in policy.
            CUSTOM_CSP_HEADER = PROPERTIES.getProperty("content-security-policy");
            
            LOGGER.info("Portal enableCSP is: " + ENABLE_CSP);
            LOGGER.info("Portal content-security-policy is: " + CUSTOM_CSP_HEADER);
         } else {
            LOGGER.info(portalResource.getPath() + " does not exist");
         }

      }catch (Exception e) {
         // A stack trace is logged only when os.name contains win; on other systems an info line
         // is written instead, and the CSP error line follows on every platform.
         if (OS.indexOf("win") >= 0) {
            LOGGER.error("Failed to init cobranding root");
            LOGGER.error(e.getMessage(), e);
         }else {
            LOGGER.info("COBRANDING is not supported on Linux");
         }
         LOGGER.error("Failed to init portal CSP root, because: " + e.getMessage());
      }
   }

   public static ResourceBundle getResouceBundle(HttpServletRequest request) {
      ResourceBundle rb = (ResourceBundle) request.getSession().getAttribute("rb");
      PropertyResourceBundle prb = (PropertyResourceBundle) request.getSession().getAttribute("prb");
      // rb is checked first, so a plain bundle cached in the session wins over a customized one.
      if (rb != null) {
         return rb;
      }else if (prb != null) {
         return prb;
      }

      // From here a bundle is built and stored in the session, then fetched by the recursive call
      // at the end, which returns from the cache on its second pass.
      Locale locale = request.getLocale();
      if (CUSTOM_BUNDLE_ROOT != null) {
         try {

            // First, get the controller that defines file naming conventions
            ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

            // For fr_CA the candidates are fr_CA, fr and the root locale, most specific first.
            List<Locale> candidateLocales = control.getCandidateLocales("", locale);

            File bundle = findBundle(candidateLocales, control);
            if (bundle != null) {
               try ( InputStream fis = new FileInputStream(bundle)) {
                  final FallbackPropertyResourceBundle fallbackPrb = new FallbackPropertyResourceBundle(fis);
                  // Keys missing from the customized file resolve through the packaged bundle for
                  // the same locale.
                  fallbackPrb.setParentBundle(ResourceBundle.getBundle(BASE_NAME,locale));
                  prb = fallbackPrb;
                  request.getSession().setAttribute("prb", prb);
               }catch (IOException e) {
                  LOGGER.error("Failed to load " + bundle.getPath() + " because: " + e.getMessage());
                  throw e;
               }
            }else {
               LOGGER.info("Failed to get customized bundles.  Ignore it.");
            }
         }catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            prb = null;
         }finally {
            // A failure or a missing custom file caches the packaged bundle instead, so the
            // session ends up holding one of the two attributes.
            if (prb == null) {
               request.getSession().setAttribute("rb", 
                     ResourceBundle.getBundle(BASE_NAME, locale));
            }
         }
      }else {
         request.getSession().setAttribute("rb", 
               ResourceBundle.getBundle(BASE_NAME, locale));
      }
      // make recursive call
      return getResouceBundle(request);
   }

   private static File findBundle(List<Locale> candidateLocales, ResourceBundle.Control control) {
      for (int index = 0; index < candidateLocales.size(); ++index) {
         // With base name bundle these map to bundle_fr_CA.properties, bundle_fr.properties and
         // bundle.properties; the first one that exists under CUSTOM_BUNDLE_ROOT wins.
         String bundleName = control.toBundleName("bundle", candidateLocales.get(index));
         String resourceName = control.toResourceName(bundleName, "properties");
         File f = new File(new File(CUSTOM_BUNDLE_ROOT),resourceName);
         if (f.exists()) {
            return f;
         }
      }
      return null;
   }

   /**
    * Exposes the protected setParent so a parent bundle can be attached after the stream is
    * loaded.
    */
   private static class FallbackPropertyResourceBundle extends PropertyResourceBundle {

      FallbackPropertyResourceBundle(InputStream stream) throws IOException {
         super(stream);
      }

      void setParentBundle(ResourceBundle parent) {
         setParent(parent);
      }
   }
}
