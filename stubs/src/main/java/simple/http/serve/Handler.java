// Stand-in for simple.http.serve.Handler of the old Simple web server (simple.http packages),
// which no registry serves: whatever answers requests.
package simple.http.serve;

import simple.http.Request;
import simple.http.Response;

/**
 * Answers one request.
 */
public interface Handler {

    void process(Request request, Response response) throws Exception;
}
