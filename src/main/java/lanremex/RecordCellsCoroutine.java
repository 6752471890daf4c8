package lanremex;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that passes its captured cell list to processCellInfos.
 */
public final class RecordCellsCoroutine extends y1.i implements F1.p_2 {
    public final List cells;
    public final LanreMex tracker;

    public RecordCellsCoroutine(LanreMex lanreMex, List list, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.cells = list;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new RecordCellsCoroutine(this.tracker, this.cells, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((RecordCellsCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2)).invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        // Nothing is caught here, so an exception from processCellInfos reaches the launching
        // scope, unlike the fallback scan.
        LanreMex.processCellInfos(this.tracker, this.cells);
        return s1.i.a;
    }
}
