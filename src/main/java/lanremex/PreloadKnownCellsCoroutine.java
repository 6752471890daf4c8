/*
 * Coroutine body that fills the tracker's servedCells map from the database. It calls
 * knownCellDao().getRecent(10000), marks each returned cell key TRUE, and sets scanCount to the
 * number of rows returned. A database failure is logged as a warning and leaves the map and count
 * as they were before the failing call.
 */
package lanremex;

import android.util.Log;

import com.priretor.models.KnownCell;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class PreloadKnownCellsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final LanreMex tracker;

    public PreloadKnownCellsCoroutine(LanreMex lanreMex, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new PreloadKnownCellsCoroutine(this.tracker, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((PreloadKnownCellsCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation))
                .invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        LanreMex lanreMex = this.tracker;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // Keys already present are overwritten with TRUE, so repeated keys add no entries, yet
            // scanCount still counts every row: 10 rows where 2 share one key give 9 map entries
            // and a scanCount of 10.
            List<KnownCell> recent = lanreMex.database.knownCellDao().getRecent(10000);
            for (KnownCell cell : recent) {
                lanreMex.servedCells.put(cell.getCellKey(), Boolean.TRUE);
            }
            // scanCount is overwritten, not added to, so it reflects only this load.
            lanreMex.scanCount = recent.size();
            Log.i("LanreMex", "Loaded " + recent.size() + " known cells into cache");
            return kotlin.Unit.INSTANCE;
        } catch (Exception e) {
            Log.w("LanreMex", "Cache pre-load failed: " + e.getMessage());
            return kotlin.Unit.INSTANCE;
        }
    }
}
