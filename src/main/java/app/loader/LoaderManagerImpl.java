/*
 * Binds a loader manager to a FragmentActivity and makes the given ViewModelStore hold a
 * LoaderViewModel, created through its FACTORY on first request; toString reports the identity
 * hashes of this manager and the activity.
 */
package app.loader;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

public final class LoaderManagerImpl extends LoaderManager {
    public final FragmentActivity activity;

    public LoaderManagerImpl(FragmentActivity activity, ViewModelStore store) {
        this.activity = activity;
        String canonicalName = LoaderViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key matches the one ViewModelProvider uses for get(Class), so the same store entry
        // is shared; the returned model is not kept here.
        new ViewModelProvider(store,
                LoaderViewModel.FACTORY).get("androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, LoaderViewModel.class);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        String simpleName = activity.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last '.' in the full
        // name is used.
        if (simpleName.length() <= 0) {
            simpleName = activity.getClass().getName();
            int dot = simpleName.lastIndexOf('.');
            // With no dot in the name, the full name is kept.
            if (dot > 0) {
                simpleName = simpleName.substring(dot + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(activity)));
        // The result looks like LoaderManager{1a2b3c in MainActivity{4d5e6f}}.
        sb.append("}}");
        return sb.toString();
    }
}
