package lanremex;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that hands the captured cell list to processCellInfos.
 */
public final class ReportCellsCoroutine extends y1.i implements F1.p_2 {
    public final List cells;
    public final LanreMex tracker;

    public ReportCellsCoroutine(LanreMex lanreMex, List list, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.cells = list;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        return new ReportCellsCoroutine(this.tracker, this.cells, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((ReportCellsCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2))
                .invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        // Exceptions from processCellInfos are not caught here and propagate to the launching
        // scope.
        LanreMex.processCellInfos(this.tracker, this.cells);
        return s1.i.a;
    }
}
