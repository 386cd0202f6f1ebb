/*
 * Registration pair for Consumer listeners that receive configuration-change callbacks.
 */
package app.files;

import androidx.core.util.Consumer;

public interface ConfigChangeSource {
    void addOnConfigurationChangedListener(Consumer listener);

    void removeOnConfigurationChangedListener(Consumer listener);
}
