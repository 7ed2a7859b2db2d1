/*
 * Defines a string key-value diagnostic context that is edited one key at a time or copied and
 * replaced as a whole map.
 */
package app.logging;

import java.util.Map;

public interface MDCAdapter {

    public void put(String key, String val);

    public String get(String key);


    public void remove(String key);


    public void clear();

    public Map getCopyOfContextMap();
    public void setContextMap( Map contextMap);
}
