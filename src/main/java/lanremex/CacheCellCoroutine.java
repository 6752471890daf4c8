package lanremex;

import com.priretor.models.CellSnapshot;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that learns one snapshot as a cell and marks its key in servedCells.
 */
public final class CacheCellCoroutine extends y1.i implements F1.p_2 {
    public final CellSnapshot snapshot;
    public final LanreMex tracker;

    public CacheCellCoroutine(LanreMex lanreMex, CellSnapshot cellSnapshot, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.snapshot = cellSnapshot;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new CacheCellCoroutine(this.tracker, this.snapshot, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((CacheCellCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2)).invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        CellSnapshot snapshot = this.snapshot;
        LanreMex lanreMex = this.tracker;
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        try {
            // The key is put into servedCells only after learnCell returns; any exception skips
            // the put and is dropped, so the coroutine always completes normally.
            lanreMex.learnCell(snapshot);
            lanreMex.servedCells.put(snapshot.key(), Boolean.TRUE);
            return s1.i.a;
        } catch (Exception unused) {
            return s1.i.a;
        }
    }
}
