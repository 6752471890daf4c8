package strings

/** Two-string join that the shrinker outlined from TaskRunner's update dialog; no library class has it. */
object Strings {
    @JvmStatic fun concat(first: String, second: String): String = first + second
}
