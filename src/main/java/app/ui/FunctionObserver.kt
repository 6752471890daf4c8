/*
 * Wraps a function as a LiveData Observer, passing each changed value to it; wrappers compare and
 * hash by that function.
 */
package app.ui

class FunctionObserver(val function: (Any?) -> Unit) : androidx.lifecycle.Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)
    override fun equals(other: Any?): Boolean = if (other is androidx.lifecycle.Observer<*> && other is FunctionObserver) function == other.function else false
    override fun hashCode(): Int = function.hashCode()
}
