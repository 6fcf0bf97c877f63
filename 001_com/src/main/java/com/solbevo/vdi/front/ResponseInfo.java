package com.solbevo.vdi.front;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What health requests are answered with: the status code, extra headers and cookie values.
 */
public class ResponseInfo {

    public final int statusCode;

    public final Map<String, String> headers;

    public final List<String> cookies;

    public ResponseInfo(int statusCode, Map<String, String> headers, List<String> cookies) {
        this.statusCode = statusCode;
        this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
        this.cookies = cookies == null ? Collections.emptyList() : Collections.unmodifiableList(cookies);
    }
}
