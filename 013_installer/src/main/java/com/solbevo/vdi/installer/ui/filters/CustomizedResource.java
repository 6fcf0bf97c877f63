/*
 * Servlet filter that serves rebranded icons, locale text files and favicons from the directories
 * HTMLAccessApp sets up, and otherwise falls back to the application's own files. init fixes the
 * URI prefixes from the context path. doFilter sets a wasm content type, passes everything through
 * when no custom root is set, and otherwise maps a matching URI's last path segment to a file in
 * the custom icon or resource root. If that file exists it is streamed back and the chain is
 * skipped; otherwise the request continues normally.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.installer.resource.ResourceType;
import com.solbevo.vdi.installer.resource.ResourceTypes;
import com.solbevo.vdi.installer.ui.utils.ResourceUtil;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CustomizedResource implements Filter {
   
   private static final String FAVICON_ICO = "/favicon.ico";

   private static final String ICON_PREFIX_PATH = "/resources/icons";
   
   private static final String WEBCLIENT_ICON_PREFIX_PATH = "/webclient/icons";
   
   private static final String TEXT_PREFIX_PATH = "/webclient/locale";

   private static final String REBRAND_DISABLED_SUFFIX = "_rebrandDisabled.json";

   private static final int BUFFER_SIZE = 1024;

   private String iconPrefix;
   
   private String webclientIconPrefix;
   
   private String textPrefix;

   static final Logger LOGGER = Logger.getLogger(CustomizedResource.class);

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
      String contextPath = filterConfig.getServletContext().getContextPath();
      // With a context path of /portal, the prefixes become /portal/resources/icons,
      // /portal/webclient/icons and /portal/webclient/locale.
      iconPrefix = contextPath + ICON_PREFIX_PATH;
      webclientIconPrefix = contextPath + WEBCLIENT_ICON_PREFIX_PATH;
      textPrefix = contextPath + TEXT_PREFIX_PATH;
      LOGGER.info("ICON_PREFIX: " + iconPrefix + ", WEBCLIENT_ICON_PREFIX: " + webclientIconPrefix +  ", TEXT_PREFIX: " + textPrefix);
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
         throws IOException, ServletException {
      HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
      HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

      // set the proper content type for resources that do not have the correct
      // default JDK content type, currently only needed for .wasm files
      String uri = httpRequest.getRequestURI();
      String ext = ResourceUtil.getExtension(httpRequest.getRequestURI());
      ResourceType type = ResourceTypes.getType(ext);

      // This is set before the root check, so wasm files get this type even when the chain serves
      // them.
      if (ResourceType.WASM.equals(type)) {
         httpResponse.setContentType("application/wasm");
      }

      if (HTMLAccessApp.CUSTOM_RESOURCE_ROOT == null) {
         filterChain.doFilter(servletRequest, servletResponse);
         return;
      }else if (uri.startsWith(this.iconPrefix) ||
            uri.startsWith(this.webclientIconPrefix)||
            uri.startsWith(this.textPrefix) ||
            uri.endsWith(FAVICON_ICO)) {

         // Only the last segment is kept, e.g. /portal/webclient/icons/logo.png gives logo.png, so
         // subfolders under a prefix all map onto one flat directory.
         String fileName = uri.substring(uri.lastIndexOf("/")+1);

         Path resource = null ;

         // Icon prefixes are tested before favicon, so a favicon.ico under an icon prefix comes
         // from the icon root.
         if (uri.startsWith(this.iconPrefix) ||
               uri.startsWith(this.webclientIconPrefix)) {
            resource = Paths.get(HTMLAccessApp.CUSTOM_ICON_ROOT.toString(),fileName);
         }else if (uri.startsWith(this.textPrefix)) {
            // Files ending in _rebrandDisabled.json are always served from the application, never
            // from the custom root.
            if (uri.endsWith(REBRAND_DISABLED_SUFFIX)) {
               filterChain.doFilter(servletRequest, servletResponse);
               return ;
            }else {
               // Locale text is read directly from the resource root, not from its bundle
               // subfolder.
               resource = Paths.get(HTMLAccessApp.CUSTOM_RESOURCE_ROOT.toString(),fileName);
            }
         }else if (uri.endsWith(FAVICON_ICO)) {
            resource = Paths.get(HTMLAccessApp.CUSTOM_RESOURCE_ROOT.toString(),fileName);
         }
         
         // A missing custom file is not an error; control drops through to the chain at the end.
         if (Files.isRegularFile(resource)) {
            try (InputStream is = Files.newInputStream(resource)) {
               // The MIME type looked up by extension replaces the wasm type set above.
               httpResponse.setContentType(ResourceTypes.getMimeType(ext));
               OutputStream os = httpResponse.getOutputStream();

               byte[] buf = new byte[BUFFER_SIZE];
               int bytesRead;
               while ((bytesRead = is.read(buf)) > 0) {
                  os.write(buf, 0, bytesRead);
               }
               os.flush();
            }catch (Exception e) {
               LOGGER.error(e.getMessage(), e);
               // Errors are rethrown as IOException, possibly after part of the body has already
               // been written.
               throw new IOException(e);
            }
            return ;
         }
      }

      filterChain.doFilter(servletRequest, servletResponse);
   }

   @Override
   public void destroy() {
      // do nothing
   }
}
