/*
 * Coroutine body that forwards a captured list of cell infos to the tracker's processCellInfos.
 * create copies tracker and list into a fresh instance for the given continuation, and invoke runs
 * it immediately with Unit. No exception handling is applied, so errors from processCellInfos
 * propagate out of the coroutine; it does the same work as ReportCellsCoroutine and
 * StoreCellsCoroutine.
 */
package lanremex;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class RecordCellsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final List cells;
    public final LanreMex tracker;

    public RecordCellsCoroutine(LanreMex lanreMex, List list, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.cells = list;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new RecordCellsCoroutine(this.tracker, this.cells, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((RecordCellsCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        this.tracker.processCellInfos(this.cells);
        return kotlin.Unit.INSTANCE;
    }
}
