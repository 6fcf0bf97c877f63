// Stand-in for simple.http.load.Service of the old Simple web server (simple.http packages), which
// no registry serves: a handler that a LoaderEngine creates by class name and prepares with
// parameters.
package simple.http.load;

import simple.http.serve.Context;
import simple.http.serve.Handler;

/**
 * A loadable service. Subclasses have a constructor taking the Context.
 */
public abstract class Service implements Handler {

    protected final Context context;

    protected Service(Context context) {
        this.context = context;
    }

    /**
     * Called once after creation with the parameters given to {@link LoaderEngine#load}.
     */
    public void prepare(LoaderEngine engine, Object[] params) {
    }
}
