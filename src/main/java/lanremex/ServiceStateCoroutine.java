package lanremex;

import android.telephony.ServiceState;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that forwards one ServiceState to processServiceState.
 */
public final class ServiceStateCoroutine extends y1.i implements F1.p_2 {
    public final ServiceState serviceState;
    public final LanreMex tracker;

    public ServiceStateCoroutine(LanreMex lanreMex, ServiceState serviceState, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.serviceState = serviceState;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new ServiceStateCoroutine(this.tracker, this.serviceState, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((ServiceStateCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2))
                .invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        // Runs on the caller's dispatcher; any exception from processServiceState is left to the
        // launching scope.
        LanreMex.processServiceState(this.tracker, this.serviceState);
        return s1.i.a;
    }
}
