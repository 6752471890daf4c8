package lanremex;

import android.util.Log;

import com.priretor.models.KnownCell;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that fills servedCells from the database.
 */
public final class PreloadKnownCellsCoroutine extends y1.i implements F1.p_2 {
    public final LanreMex tracker;

    public PreloadKnownCellsCoroutine(LanreMex lanreMex, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new PreloadKnownCellsCoroutine(this.tracker, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((PreloadKnownCellsCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2))
                .invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        LanreMex lanreMex = this.tracker;
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        try {
            // At most 10000 recent known cells are loaded; older ones are not cached.
            List<KnownCell> recent = lanreMex.database.knownCellDao().getRecent(10000);
            for (KnownCell cell : recent) {
                lanreMex.servedCells.put(cell.getCellKey(), Boolean.TRUE);
            }
            // scanCount is replaced with the count loaded, not added to, e.g. 10000 when the limit
            // is hit.
            lanreMex.scanCount = recent.size();
            Log.i("LanreMex", "Loaded " + recent.size() + " known cells into cache");
            return s1.i.a;
        } catch (Exception e) {
            Log.w("LanreMex", "Cache pre-load failed: " + e.getMessage());
            return s1.i.a;
        }
    }
}
