/*
 * Holds loader objects in an int-keyed sparse array inside a ViewModel, which the no-argument
 * NewInstanceFactory creates. When the model is cleared, an empty array is cleared and the method
 * returns; any stored entry makes the call fail.
 */
package app.loader;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Objects;

public final class LoaderViewModel extends ViewModel {
    /**
     * NewInstanceFactory builds the model through its public no-argument constructor.
     */
    public static final ViewModelProvider.Factory FACTORY = new ViewModelProvider.NewInstanceFactory();
    public final SparseArrayCompat<Object> loaders = new SparseArrayCompat<>();

    @Override
    public final void onCleared() {
        SparseArrayCompat<Object> array = this.loaders;
        // The loop below only runs on the empty branch, so with a count of zero it sets nothing
        // before clear().
        if (array.size() <= 0) {
            int count = array.size();
            for (int index = 0; index < count; index++) {
                array.setValueAt(index, null);
            }
            array.clear();
            return;
        }
        // A remaining entry is passed on and the call then fails.
        Objects.requireNonNull(array.valueAt(0));
        // throw null raises a NullPointerException.
        throw null;
    }
}
