/*
 * ViewModel holding loaders keyed by int in a SparseArrayCompat; LoaderManagerImpl obtains it from
 * a ViewModelStore through the shared FACTORY.
 */
package app.loader;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;

public class LoaderViewModel extends ViewModel {
    public static final LoaderViewModelFactory FACTORY = new LoaderViewModelFactory();

    public final SparseArrayCompat loaders = new SparseArrayCompat();

    @Override
    public final void onCleared() {
        int size = loaders.size();
        if (size > 0) {
            loaders.valueAt(0).getClass();
            throw new ClassCastException();
        }
        loaders.clear();
    }
}
