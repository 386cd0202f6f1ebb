package androidx.fragment.app;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.loader.LoaderViewModel;

/** ViewModel factory; only kind 1, which makes the LoaderViewModel, is built. */
public final class b0_2 implements ViewModelProvider.Factory {
    public b0_2(int kind) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new LoaderViewModel();
    }
}
