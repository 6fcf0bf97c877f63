// Stand-in for simple.http.serve.Context of the old Simple web server (simple.http packages), which
// no registry serves: the file-system context a service is created with.
package simple.http.serve;

import java.io.File;

/**
 * The base folder that relative paths of the services are resolved against.
 */
public class Context {

    private final File base;

    public Context(File base) {
        this.base = base;
    }

    public String getBasePath() {
        return base.getPath();
    }

    /**
     * @return the file of a path relative to the base folder
     */
    public File getFile(String path) {
        return new File(base, path);
    }
}
