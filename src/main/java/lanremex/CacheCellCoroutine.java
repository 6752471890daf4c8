/*
 * Coroutine body that hands one cell snapshot to the tracker's learnCell and then marks that
 * snapshot's key in servedCells. create copies the captured tracker and snapshot into a fresh
 * instance bound to the new continuation, and invoke runs that instance at once with Unit.
 */
package lanremex;

import com.priretor.models.CellSnapshot;

import kotlinx.coroutines.CoroutineScope;

public final class CacheCellCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final CellSnapshot snapshot;
    public final LanreMex tracker;

    public CacheCellCoroutine(LanreMex lanreMex, CellSnapshot cellSnapshot, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.snapshot = cellSnapshot;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new CacheCellCoroutine(this.tracker, this.snapshot, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((CacheCellCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        CellSnapshot snapshot = this.snapshot;
        LanreMex lanreMex = this.tracker;
        // Rethrows if the coroutine resumed with a failure, before any work is done.
        kotlin.ResultKt.throwOnFailure(result);
        try {
            lanreMex.learnCell(snapshot);
            // The key is marked only after learnCell returns; if learnCell or the put throws, the
            // exception is swallowed and the key stays unmarked.
            lanreMex.servedCells.put(snapshot.key(), Boolean.TRUE);
            return kotlin.Unit.INSTANCE;
        } catch (Exception unused) {
            return kotlin.Unit.INSTANCE;
        }
    }
}
