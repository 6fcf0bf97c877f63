package com.solbevo.vdi.servercommon.auth;

import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletResponse;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Encapsulates shared SAML related methods.
 */
public class SamlAuthUtil {

    private static final Logger log = Logger.getLogger(SamlAuthUtil.class);

    /**
     * Prepare an HTML form to POST the SAML auth object to the ACS.
     * @param samlObject the auth request
     * @param relayState any state that should be returned back when the POST is complete.
     * @param res provides access to the writer to return the page to the invoking browser.
     * @throws Exception if the form cannot be generated.
     */
    public static void prepareFormPOSTForSamlObject(String samlObject, String relayState, HttpServletResponse res) throws Exception {
        // The form posts to the root element's Destination attribute, so parsing must succeed
        // before anything is written to the response.
        String url = getAcsURL(samlObject);
        // The SAML object is Base64-encoded from UTF-8; the Base64 alphabet has no HTML-special
        // characters, so it is inserted without escaping.
        String htmlPOST = prepareHtmlPOST(url, Base64.encodeBase64String(samlObject.getBytes(StandardCharsets.UTF_8)), relayState);
        res.setContentType("text/html");
        res.getWriter().println(htmlPOST);
    }

    /**
     * Template for the form POST to achieve the SAML Auth/Logout delivery
     */
    private static String prepareHtmlPOST(String url, String base64EncodedObject, String relayState) {
        return """
             <!DOCTYPE html>
                <html>
                    <body onload="document.acsForm.submit()">
                    <form name="acsForm" id="acsForm" action="%s" method ="post">
                        <textarea hidden rows=10, cols=80 name="SAMLRequest" value="request">%s</textarea>
                        <textarea hidden rows=10 cols=80 name="RelayState">%s</textarea>
                    </form>
                    </body>
                </html>
            """.formatted(escapeHtml(url), base64EncodedObject, escapeHtml(relayState));
    }

    /**
     * Escape a value for inclusion in HTML text or a quoted attribute; null stays null.
     */
    private static String escapeHtml(String value) {
        // A null value stays null, and formatted() then renders it as the text "null".
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities produced by the later replacements are not escaped
        // again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Retrieve the Horizon ACS URL from the SAML object
     * @param content The SAML object that should contain the URL.
     * @return the URL from the SAML object.
     * @throws Exception if the URL cannot be found inside the SAML object.
     */
    private static String getAcsURL(String content) throws Exception {
        try {
            StringReader stringReader = new StringReader(content);
            InputSource inputSource = new InputSource(stringReader);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Turning off DOCTYPE makes any document that declares a DTD fail to parse, which
            // rules out entity declarations in the SAML object.
            documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = documentBuilderFactory.newDocumentBuilder().parse(inputSource);
            return doc.getDocumentElement().getAttribute("Destination");
        } catch (Exception e) {
            // The exception is logged and then rethrown, so the caller writes no form.
            log.error("Unable to get the Assertion Consumer Service url : {}", e.getMessage());
            throw e;
        }
    }

    /**
     * The title and body are inserted as given, and the doubled %% marks yield literal percent
     * signs, since formatted() treats a single % as a format specifier.
     */
    private static String baseHtml(String title, String bodyContent) {
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        body {
                            margin: 5%%;
                        }
                        #content {
                            position: absolute;
                            text-align: center;
                            top: 50%%;
                            width: 90%%;
                            transform: translate(0, -50%%);
                        }
                    </style>
                    <title>%s</title>
                </head>
                <body>
                    <span id="content">
                        %s
                    </span>
                </body>
            </html>
            """.formatted(title, bodyContent);
    }

    /**
     * Build an HTML form that will attempt to automatically launch the Horizon Client
     * associated with the relevant data.
     * @param option the data to pass to the horizon client.
     * @return the HTML form.
     */
    public static String getClientLaunchForm(String option) {
        String bodyContent = """
            <h1>Launching Horizon client...</h1>
            <h4>
                <a href="%s">Click here</a> if the client is not launched automatically.
                Once the client is launched successfully, this link is not usable.
            </h4>
            <script>
                function myFunction() {
                    window.open("%s", "_self");
                }
                window.onload = myFunction;
            </script>
            """.formatted(option, option);
        return baseHtml("Launching Horizon client", bodyContent);
    }

    /**
     * Build an HTML page that reports the outcome of re-authentication.
     * @param success a flag to indicate whether the re-authentication successfully completed.
     * @return the HTML page to display to the user.
     */
    public static String getUnlockCompletionPage(boolean success) {
        // Both the title and the message are fixed strings, so nothing from the request reaches
        // this page.
        String title = success ? "Re-Authentication Complete" : "Re-Authentication Failed";
        String message = success ? "Re-authentication succeeded. Please return to your Horizon client to continue. You may close this window." : "Re-authentication failed. Please try again or contact your administrator.";
        String bodyContent = """
            <h1>%s</h1>
            <h4>%s</h4>
            """.formatted(title, message);
        return baseHtml(title, bodyContent);
    }
}
