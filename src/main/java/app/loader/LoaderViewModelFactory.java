/*
 * Makes the LoaderViewModel for a ViewModelProvider, whatever class the provider asks for.
 */
package app.loader;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** The ViewModel factory that makes the LoaderViewModel. */
public final class LoaderViewModelFactory implements ViewModelProvider.Factory {
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Each call builds a new LoaderViewModel, and the cast to T goes unchecked.
        return (T) new LoaderViewModel();
    }
}
