/*
 * Coroutine body that passes one captured ServiceState to the tracker's processServiceState.
 * create copies tracker and state into a new instance for the given continuation, and invoke
 * builds that instance and runs invokeSuspend at once with Unit. Unlike the cell-caching and scan
 * bodies, it has no try block, so an exception from processServiceState propagates out of the
 * coroutine.
 */
package lanremex;

import android.telephony.ServiceState;

import kotlinx.coroutines.CoroutineScope;

public final class HandleServiceStateCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final ServiceState serviceState;
    public final LanreMex tracker;

    public HandleServiceStateCoroutine(LanreMex lanreMex, ServiceState serviceState, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.serviceState = serviceState;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new HandleServiceStateCoroutine(this.tracker, this.serviceState, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((HandleServiceStateCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation))
                .invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result before touching the tracker.
        kotlin.ResultKt.throwOnFailure(result);
        this.tracker.processServiceState(this.serviceState);
        return kotlin.Unit.INSTANCE;
    }
}
