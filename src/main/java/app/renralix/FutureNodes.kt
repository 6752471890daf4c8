package app.renralix

// The future's listener and waiter nodes named by CellTowerDatabase's atomic-helper members; the
// future libraries keep their own Listener / Waiter private to their package.
class Listener
class Waiter
