/*
 * Coroutine body that hands one captured list of cells to the tracker's processCellInfos and
 * returns Unit. create rebinds tracker and list to a new continuation; invoke builds that copy and
 * runs it straight through with Unit as the resume value.
 */
package lanremex;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class StoreCellsCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final List cells;
    public final LanreMex tracker;

    public StoreCellsCoroutine(LanreMex lanreMex, List list, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.cells = list;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new StoreCellsCoroutine(this.tracker, this.cells, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((StoreCellsCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation))
                .invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result first; nothing here catches errors from
        // processCellInfos, so they end the coroutine with that exception.
        kotlin.ResultKt.throwOnFailure(result);
        this.tracker.processCellInfos(this.cells);
        return kotlin.Unit.INSTANCE;
    }
}
