package app.renralix

// The future's listener and waiter nodes named by CellTowerDatabase's atomic-helper members; the
// future libraries keep their own Listener / Waiter private to their package.
class d_2
class g_2
