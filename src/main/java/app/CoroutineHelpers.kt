/*
 * Top-level helpers that reach into Kotlin stdlib and coroutine internals, which the file-level
 * suppressions permit, plus a few Android view and animation utilities. The coroutine helpers
 * create continuations from suspend lambdas, intercept them and unwrap Result failures. The
 * collection helpers finish stdlib builders or build small sets and lists, and the bounds checks
 * throw on bad index ranges. Two mutable top-level properties, timeSource and sharedInstance, are
 * process-wide state that any caller may read or replace.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")

package app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import java.util.Collections
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted as stdlibCreateCoroutineUnintercepted

/**
 * Process-wide and starts null, so every reader must handle the null case.
 */
var timeSource: kotlinx.coroutines.AbstractTimeSource? = null

@Suppress("UNCHECKED_CAST")
fun <E> buildImmutableList(builder: List<E>): kotlin.collections.builders.ListBuilder<E> {
    // Callers must pass an actual ListBuilder; any other List implementation fails this cast with
    // ClassCastException.
    builder as kotlin.collections.builders.ListBuilder<E>
    // build() throws if the builder is already read-only; otherwise marks it read-only, and when
    // it is empty returns the shared empty instance in place of builder.
    return builder.build() as kotlin.collections.builders.ListBuilder<E>
}

/**
 * A compiled suspend lambda is a BaseContinuationImpl, and create builds a fresh continuation
 * bound to completion directly; anything else is treated as a no-argument suspend function.
 */
@Suppress("UNCHECKED_CAST")
fun Function1<*, *>.createCoroutineUnintercepted(completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<*> =
    if (this is kotlin.coroutines.jvm.internal.BaseContinuationImpl) create(completion)
    // The stdlib wraps the function in a restricted continuation for an EmptyCoroutineContext and a plain one otherwise.
    else (this as suspend () -> Any?).stdlibCreateCoroutineUnintercepted(completion as kotlin.coroutines.Continuation<Any?>)

/**
 * Bounds are checked before order, so fromIndex 5, toIndex 12, size 10 throws
 * IndexOutOfBoundsException, while fromIndex 7, toIndex 3, size 10 throws
 * IllegalArgumentException; fromIndex equal to toIndex is a valid empty range.
 */
fun checkRangeBounds(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * Same dispatch as the one-argument overload, with receiver passed on as the extension receiver of
 * the suspend lambda.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Function2<*, *, *>.createCoroutineUnintercepted(receiver: T, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<*> {
    return when {
        this is kotlin.coroutines.jvm.internal.BaseContinuationImpl -> create(receiver, completion)
        else -> (this as suspend T.() -> Any?).stdlibCreateCoroutineUnintercepted(receiver, completion as kotlin.coroutines.Continuation<Any?>)
    }
}

/**
 * Result stores this wrapper in place of a value; throwOnFailure recognises it by type.
 */
fun createFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

/**
 * Searches only descendants: each child's findViewById checks that child and its subtree in child
 * index order, so this view's own id never matches and the first child holding a match wins.
 */
fun View.findChildViewById(id: Int): View? {
    if (this !is ViewGroup) return null
    for (i in 0 until childCount) {
        val child = getChildAt(i).findViewById<View>(id)
        if (child != null) return child
    }
    return null
}

/**
 * The list is immutable, so set or add on it throws UnsupportedOperationException.
 */
fun <T> listOfSingle(element: T): List<T> = Collections.singletonList(element)

/**
 * Only the upper bound is checked: with size 10, toIndex 10 passes and 11 throws.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

/**
 * Same read-only and empty-instance behaviour as buildImmutableList, applied to a SetBuilder.
 */
@Suppress("UNCHECKED_CAST")
fun <E> orEmptyInstance(set: kotlin.collections.builders.SetBuilder<E>): kotlin.collections.builders.SetBuilder<E> {
    return set.build() as kotlin.collections.builders.SetBuilder<E>
}

/**
 * A ContinuationImpl asks its context's interceptor for a wrapped continuation; every other kind
 * is returned unchanged.
 */
fun intercepted(continuation: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<*> {
    return if (continuation is kotlin.coroutines.jvm.internal.ContinuationImpl) {
        continuation.intercepted() ?: continuation
    } else {
        continuation
    }
}

// Prepends an empty animator lasting as long as the longest child so the set runs for that span.
fun playTogetherWithDuration(animatorSet: AnimatorSet, list: ArrayList<Animator>) {
    var dynamicDuration = 0L
    for (anim in list) {
        // With children at (delay 100, duration 300) and (delay 0, duration 250), the ends are 400
        // and 250, so dynamicDuration becomes 400.
        val currentEnd = anim.startDelay + anim.duration
        if (currentEnd > dynamicDuration) {
            dynamicDuration = currentEnd
        }
    }
    // ofInt(0, 0) animates no changing value; it exists only to carry dynamicDuration.
    val phantomAnim = ValueAnimator.ofInt(0, 0).apply {
        duration = dynamicDuration
    }
    // The caller's list is mutated and keeps this extra animator at index 0 after the call.
    list.add(0, phantomAnim)
    animatorSet.playTogether(list)
}

@Suppress("UNCHECKED_CAST")
fun <T> setOf(vararg elements: T): Set<T> = when (elements.size) {
    0 -> kotlin.collections.EmptySet as Set<T>
    1 -> Collections.singleton(elements[0])
    else -> elements.toCollection(LinkedHashSet(kotlin.collections.mapCapacity(elements.size)))
}

/**
 * Any other value, null included, passes silently; a Failure rethrows its stored exception as is.
 */
fun throwOnFailure(result: Any?) {
    if (result is Result.Failure)
        throw result.exception
}

/**
 * The element acts as a one-element context, so a matching key leaves nothing behind.
 */
inline fun removeElementIfKeyMatches(context: kotlin.coroutines.CoroutineContext.Element, key: kotlin.coroutines.CoroutineContext.Key<*>): kotlin.coroutines.CoroutineContext {
    // Identity with EmptyCoroutineContext is what the stdlib's createCoroutineUnintercepted tests for.
    return if (context.key == key) kotlin.coroutines.EmptyCoroutineContext else context
}

/**
 * Mirrors the removal helper: the element when its key matches, otherwise null.
 */
inline fun getElementIfKeyMatches(context: kotlin.coroutines.CoroutineContext.Element, key: kotlin.coroutines.CoroutineContext.Key<*>): kotlin.coroutines.CoroutineContext.Element? {
    return if (context.key == key) context else null
}

/** The running DetectionService engine, or null; Java reads it as CoroutineHelpersKt.sharedInstance. */
@JvmField
var sharedInstance: detection.DetectionEngine? = null
