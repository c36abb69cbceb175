/*
 * Stand-in for droidQuery's Headers, which no package registry serves: the request headers that
 * $.ajax sends. A header set to null is not sent.
 */
package self.philbrown.droidQuery;

import java.util.LinkedHashMap;
import java.util.Map;

public class Headers {
    final Map<String, String> map = new LinkedHashMap<>();

    public Headers user_agent(String value) {
        map.put("User-Agent", value);
        return this;
    }

    public Headers if_modified_since(String value) {
        map.put("If-Modified-Since", value);
        return this;
    }
}
