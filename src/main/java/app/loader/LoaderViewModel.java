package app.loader;

import androidx.fragment.app.f0_2;
import androidx.lifecycle.ViewModel;

import collection.CompactArray;
import messages.MessageFormat;

public final class LoaderViewModel extends ViewModel {
    public static final f0_2 FACTORY = new f0_2(1);
    public final CompactArray loaders = new CompactArray();

    @Override
    public final void onCleared() {
        CompactArray array = this.loaders;
        // Clearing only proceeds when no loaders remain. Each slot up to size is nulled so its
        // value can be collected, then size is reset to 0.
        if (array.size <= 0) {
            Object[] values = array.values;
            int count = array.size;
            for (int index = 0; index < count; index++) {
                values[index] = null;
            }
            array.size = 0;
            return;
        }
        // A remaining entry is passed on and the call then fails.
        MessageFormat.check(array.values[0]);
        throw null;
    }
}
