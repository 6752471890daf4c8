/*
 * Coroutine body that asks the tracker's telephony service for all visible cells and, when the
 * list is non-null and non-empty, feeds it to processCellInfos. create rebuilds the lambda around
 * the same tracker for a new continuation, and invoke runs it immediately. Failures of the query
 * or of processing are logged as warnings and never escape.
 */
package lanremex;

import android.util.Log;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class FallbackCellScanCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final LanreMex tracker;

    public FallbackCellScanCoroutine(LanreMex lanreMex, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new FallbackCellScanCoroutine(this.tracker, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((FallbackCellScanCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        LanreMex lanreMex = this.tracker;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            List allCellInfo = lanreMex.telephony.getAllCellInfo();
            // getAllCellInfo can return null, and an empty list carries nothing to process, so
            // both are skipped with no log line.
            if (allCellInfo != null && (!allCellInfo.isEmpty())) {
                Log.d("LanreMex", "Fallback allCellInfo: " + allCellInfo.size() + " cells");
                lanreMex.processCellInfos(allCellInfo);
            }
        } catch (Exception e) {
            // Any exception from the query or from processCellInfos ends here; the coroutine still
            // completes with Unit.
            Log.w("LanreMex", "Fallback allCellInfo failed: " + e.getMessage());
        }
        return kotlin.Unit.INSTANCE;
    }
}
