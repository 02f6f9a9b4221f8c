package nl.cyvanix.app;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * An ad, Parse class "ad". StarterApplication registers it, so queries on "ad" return Ad objects.
 */
@ParseClassName("ad")
public class Ad extends ParseObject {
}
