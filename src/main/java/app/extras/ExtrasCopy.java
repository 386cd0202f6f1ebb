package app.extras;

import kotlin.jvm.internal.Intrinsics;

/**
 * Concrete [Extras] implementation that owns a mutable copy of [initialExtras] values.
 */
public final class ExtrasCopy extends Extras {
    public ExtrasCopy(Extras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Copies every entry of the source map into this instance's own map, so later puts here
        // leave initialExtras unchanged.
        this.values.putAll(initialExtras.values);
    }
}
