package app.loader;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

public final class LoaderManagerImpl extends LoaderManager {
    public final FragmentActivity fragmentManager;

    public LoaderManagerImpl(FragmentActivity fragmentManager, ViewModelStore store) {
        this.fragmentManager = fragmentManager;
        // Local and anonymous classes have no canonical name, and the default provider key needs
        // one.
        String canonicalName = LoaderViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Key matches ViewModelProvider's default key format, so this finds the same instance a
        // plain get(Class) would.
        LoaderViewModel viewModel = (LoaderViewModel) new ViewModelProvider(store,
                LoaderViewModel.FACTORY).get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, LoaderViewModel.class);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        FragmentActivity fragmentManager = this.fragmentManager;
        String simpleName = fragmentManager.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last '.' (char 46) in
        // the full name is used.
        if (simpleName.length() <= 0) {
            simpleName = fragmentManager.getClass().getName();
            int length = simpleName.lastIndexOf(46);
            if (length > 0) {
                simpleName = simpleName.substring(length + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(fragmentManager)));
        sb.append("}}");
        return sb.toString();
    }
}
