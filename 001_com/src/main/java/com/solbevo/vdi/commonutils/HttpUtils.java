/*
 * Maps HTTP status numbers to enum constants, each holding its numeric code and reason phrase;
 * fromCode turns a number back into a constant by a linear scan over values().
 */
package com.solbevo.vdi.commonutils;

/**
 * HTTP helpers.
 */
public final class HttpUtils {

    /**
     * The HTTP statuses the servers here answer with.
     */
    public enum ResponseStatus {
        STATUS_200_OK(200, "OK"),
        STATUS_304_NOT_MODIFIED(304, "Not Modified"),
        STATUS_307_TEMP_REDIRECT(307, "Temporary Redirect"),
        STATUS_400_BAD_REQUEST(400, "Bad Request"),
        STATUS_404_NOT_FOUND(404, "Not Found"),
        STATUS_414_URI_TOO_LONG(414, "URI Too Long"),
        STATUS_415_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
        STATUS_429_TOO_MANY_REQUESTS(429, "Too Many Requests"),
        STATUS_431_HEADERS_TOO_LARGE(431, "Request Header Fields Too Large"),
        STATUS_500_INTERNAL_ERROR(500, "Internal Server Error"),
        STATUS_504_GATEWAY_TIMEOUT(504, "Gateway Timeout");

        private final int code;
        private final String reason;

        ResponseStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }

        /**
         * @return the status of this code; {@link #STATUS_500_INTERNAL_ERROR} for a code not listed
         */
        public static ResponseStatus fromCode(int code) {
            // The scan is linear over the eleven constants, and each code is listed once, so the
            // first match is the only one.
            for (ResponseStatus s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            // An unlisted code such as 201 or 302 lands here, so a caller cannot tell an unknown
            // code from a real 500.
            return STATUS_500_INTERNAL_ERROR;
        }
    }

    private HttpUtils() {
    }
}
