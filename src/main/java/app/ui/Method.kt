/*
 * Display fields for one method, including its false-positive rate.
 */
package app.ui

data class Method(
    val icon: String,
    val title: String,
    val desc: String,
    val fpRate: String,
    val fpIsZero: Boolean
)
