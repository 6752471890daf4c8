package lanremex;

import android.util.Log;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that reads getAllCellInfo directly and hands any cells to processCellInfos.
 */
public final class FallbackCellScanCoroutine extends y1.i implements F1.p_2 {
    public final LanreMex tracker;

    public FallbackCellScanCoroutine(LanreMex lanreMex, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new FallbackCellScanCoroutine(this.tracker, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((FallbackCellScanCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2)).invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        LanreMex lanreMex = this.tracker;
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        try {
            List allCellInfo = lanreMex.telephony.getAllCellInfo();
            // A null or empty result is skipped without logging.
            if (allCellInfo != null && (!allCellInfo.isEmpty())) {
                Log.d("LanreMex", "Fallback allCellInfo: " + allCellInfo.size() + " cells");
                LanreMex.processCellInfos(lanreMex, allCellInfo);
            }
        } catch (Exception e) {
            Log.w("LanreMex", "Fallback allCellInfo failed: " + e.getMessage());
        }
        return s1.i.a;
    }
}
