/*
 * Copies, once in the constructor, every field whose value is a String into a map, and keeps the
 * creation date. Pointers, numbers and files are dropped, so getString returns null for them and
 * for absent keys. Later changes to the ParseObject do not reach the copy.
 */
package nl.cyvanix.app;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * A Serializable copy of a ParseObject's text fields and creation date, so that an object can
 * travel in a Bundle to another screen.
 */
public class ParseProxyObject implements Serializable {
    private final HashMap<String, String> strings = new HashMap<>();
    private final Date createdAt;

    public ParseProxyObject(ParseObject object) {
        for (String key : object.keySet()) {
            // Checking the value's type keeps non-text fields out of the map.
            if (object.get(key) instanceof String) {
                strings.put(key, object.getString(key));
            }
        }
        createdAt = object.getCreatedAt();
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
