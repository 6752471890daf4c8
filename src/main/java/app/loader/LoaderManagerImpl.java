/*
 * Keeps a lifecycle owner and makes sure a LoaderViewModel exists in the given ViewModelStore. The
 * model is obtained through LoaderViewModel.FACTORY and is not held by this object. toString
 * builds a debug label from identity hashes and the owner's class name, such as LoaderManager{1a2b
 * in MainActivity{3c4d}}.
 */
package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

public final class LoaderManagerImpl extends LoaderManager {
    public final LifecycleOwner owner;

    public LoaderManagerImpl(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        // The returned model is dropped. The get call still creates it and stores it in the
        // ViewModelStore when it is absent, so it lives as long as that store.
        new ViewModelProvider(store, LoaderViewModel.FACTORY).get(LoaderViewModel.class);
    }

    @Override
    public final String toString() {
        // 128 is only the starting capacity; the builder grows if the label is longer.
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        // The identity hash is printed in hex, so two managers are told apart even when their
        // owners match.
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        LifecycleOwner owner = this.owner;
        if (owner == null) {
            sb.append("null");
        } else {
            String simpleName = owner.getClass().getSimpleName();
            // Anonymous classes have an empty simple name. In that case the text after the last
            // '.' of the full name is used, so com.x.Foo$1 becomes Foo$1.
            if (simpleName.length() <= 0) {
                simpleName = owner.getClass().getName();
                int lastIndexOf = simpleName.lastIndexOf('.');
                // A name with no '.' at all is kept whole. This is the case for a class in the
                // default package.
                if (lastIndexOf > 0) {
                    simpleName = simpleName.substring(lastIndexOf + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(owner)));
        }
        sb.append("}}");
        return sb.toString();
    }
}
