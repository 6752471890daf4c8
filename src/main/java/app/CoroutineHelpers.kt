package app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import java.util.Collections

var platformCacheHolder: i1.q_2? = null

@Suppress("UNCHECKED_CAST")
fun <E> buildImmutableList(builder: List<E>): u1.b_2<E> {
    builder as u1.b_2<E>
    // Throws if f is already set; otherwise sets e, and when d is zero or less returns the shared
    // h instance in place of builder.
    if (builder.f != null) {
        throw IllegalStateException()
    }
    builder.e()
    builder.e = true
    return if (builder.d <= 0) u1.b_2.h as u1.b_2<E> else builder
}

fun F1.l_2<*, *>.createCoroutineUnintercepted(completion: w1.e_2<*>): w1.e_2<*> =
    if (this is y1.a_2) create(completion)
    else if (completion.context === w1.k_2.b) x1.b_2(this, completion)
    else x1.c_2(completion, completion.context, this)

fun checkRangeBounds(fromIndex: Int, toIndex: Int, size: Int) {
    // Bounds are checked before order, so (-1, -2, 4) throws IndexOutOfBoundsException, not
    // IllegalArgumentException; toIndex == size is allowed as an exclusive end.
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

fun <T> F1.p_2<*, *, *>.createCoroutineUnintercepted(receiver: T, completion: w1.e_2<*>): w1.e_2<*> {
    return when {
        this is y1.a_2 -> create(receiver, completion)
        completion.context === w1.k_2.b -> x1.d_2(this, receiver, completion)
        else -> x1.e_2(completion, completion.context, this, receiver)
    }
}

fun createFailure(exception: Throwable): s1.d_2 = s1.d_2(exception)

fun View.findViewById2(id: Int): View? {
    // The receiver itself is never matched; each child's findViewById covers that child and its
    // subtree, in child order, and the first hit wins.
    if (this !is ViewGroup) return null
    for (i in 0 until childCount) {
        val child = getChildAt(i).findViewById<View>(id)
        if (child != null) return child
    }
    return null
}

fun <T> listOfSingle(element: T): List<T> = Collections.singletonList(element)

fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

@Suppress("UNCHECKED_CAST")
fun <E> orEmptyInstance(set: u1.h<E>): u1.h<E> {
    set.b.b()
    return if (set.size <= 0) u1.h.c as u1.h<E> else set
}

fun intercepted(continuation: w1.e_2<*>): w1.e_2<*> {
    return if (continuation is y1.c_2) {
        // A null from intercepted() falls back to the continuation itself.
        continuation.intercepted() ?: continuation
    } else {
        continuation
    }
}

// Prepends an empty animator lasting as long as the longest child so the set runs for that span.
fun playTogetherWithDuration(animatorSet: AnimatorSet, list: ArrayList<Animator>) {
    // Example: children (delay 100, duration 200) and (delay 0, duration 250) give 300; an empty
    // list gives a 0 ms phantom.
    var dynamicDuration = 0L
    for (anim in list) {
        val currentEnd = anim.startDelay + anim.duration
        if (currentEnd > dynamicDuration) {
            dynamicDuration = currentEnd
        }
    }
    val phantomAnim = ValueAnimator.ofInt(0, 0).apply {
        duration = dynamicDuration
    }
    // Mutates the caller's list by inserting at index 0.
    list.add(0, phantomAnim)
    animatorSet.playTogether(list)
}

@Suppress("UNCHECKED_CAST")
fun <T> setOf(vararg elements: T): Set<T> = when (elements.size) {
    0 -> t1.t_2.b as Set<T>
    1 -> Collections.singleton(elements[0])
    else -> elements.toCollection(LinkedHashSet(t1.v_2.o(elements.size)))
}

fun throwOnFailure(result: Any?) {
    if (result is s1.d_2)
        throw result.b
}

inline fun removeElementIfKeyMatches(context: w1.h, key: w1.i<*>): w1.j_2 {
    // Identity with w1.k_2.b is what the createCoroutineUnintercepted overloads test for.
    return if (context.key == key) w1.k_2.b else context
}

inline fun getElementIfKeyMatches(context: w1.h, key: w1.i<*>): w1.h? {
    return if (context.key == key) context else null
}
