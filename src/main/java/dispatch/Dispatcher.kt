package dispatch

// Library types that TaskRunner kind 2 wires together; no served library class has these members.

class Dispatcher

class DispatcherObserver(val dispatcher: Dispatcher, val owner: DispatcherOwner)

class DispatcherOwner {
    val observers = ArrayList<DispatcherObserver>()
}
