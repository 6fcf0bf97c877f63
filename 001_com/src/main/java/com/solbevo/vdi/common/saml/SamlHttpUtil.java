/*
 * Fetches a URL with an Apache HttpClient GET that offers gzip and deflate encodings, and returns
 * the response body as a stream decoded according to the Content-Encoding header.
 * getInputStreamForUrl builds the request through createGetRequest and rejects every status but
 * 200 after draining the body. On success it wraps the body through getDecodedContentStream.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class SamlHttpUtil {
    private static final Logger logger = Logger.getLogger(SamlHttpUtil.class);
    public static final int HTTP_STATUS_OK = 200;

    /**
     * Any status other than exactly 200, such as 204 or 404, ends in an IOException. On success
     * the caller owns the returned stream and closes it.
     */
    public static InputStream getInputStreamForUrl(HttpClient httpClient, String url) throws IOException {
        HttpGet request = createGetRequest(url);
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to fetch data from: " + url);
        }
        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HTTP_STATUS_OK) {
            String message = "HTTP Error " + statusCode + " fetching data from " + url;
            logger.debug(message);
            // Consuming the error body before throwing lets the client release the connection
            // instead of leaving it held by an unread response.
            EntityUtils.consume(response.getEntity());
            throw new IOException(message);
        }
        return getDecodedContentStream(request, response);
    }

    static HttpGet createGetRequest(String url) {
        HttpGet httpGet = new HttpGet(url);
        // Advertising both codings lets the server compress the body; getDecodedContentStream
        // reverses whichever one it reports.
        httpGet.setHeader("Accept-Encoding", "gzip,deflate");
        return httpGet;
    }

    static InputStream getDecodedContentStream(HttpGet httpGet, HttpResponse httpResponse) throws IOException {
        InputStream content = httpResponse.getEntity().getContent();
        Header firstHeader = httpResponse.getFirstHeader("Content-Encoding");
        // With no Content-Encoding header, or a value other than deflate or gzip (compared
        // ignoring case), the raw stream is returned unchanged.
        if (firstHeader != null) {
            String value = firstHeader.getValue();
            if ("deflate".equalsIgnoreCase(value)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Data from " + httpGet.getURI().toString() + " was deflate compressed, decompressing it");
                }
                content = new InflaterInputStream(content);
            } else if ("gzip".equalsIgnoreCase(value)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Data from " + httpGet.getURI().toString() + " was GZip compressed, decompressing it");
                }
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // valid gzip fails here with an IOException rather than on the first read.
                content = new GZIPInputStream(content);
            }
        }
        return content;
    }
}
