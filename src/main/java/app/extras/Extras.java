package app.extras;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keyed extra values handed along with a request. */
public abstract class Extras {
    /**
     * Insertion-ordered, so extras iterate in the order they were put.
     */
    public final Map<Object, Object> values = new LinkedHashMap<>();
}
