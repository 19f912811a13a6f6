/*
 * Stand-in for the app's backend, for runs and tests on this machine.
 * One request as the stand-in received it.
 */
package backend;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Request {
    /** "GET" or "POST". */
    public final String method;
    /** Path without the leading "/", e.g. "pvuv/check_device.do". */
    public final String path;
    /** Query parameters, decoded; a name given twice keeps its last value. */
    public final Map<String, String> query;
    /** Form fields of a url-encoded or multipart body (text parts only), decoded. */
    public final Map<String, String> form;
    /** File names of the multipart file parts, in order. */
    public final List<String> files;

    Request(String method, String path, Map<String, String> query, Map<String, String> form, List<String> files) {
        this.method = method;
        this.path = path;
        this.query = Collections.unmodifiableMap(query);
        this.form = Collections.unmodifiableMap(form);
        this.files = Collections.unmodifiableList(files);
    }

    /** Query parameter, else form field, else null. */
    public String param(String name) {
        String v = query.get(name);
        return v != null ? v : form.get(name);
    }

    @Override
    public String toString() {
        return method + " " + path + " query=" + query + " form=" + form + " files=" + files;
    }
}
