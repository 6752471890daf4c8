package base;

/** androidx.arch.core's TaskExecutor as the shrinker left it: no members are called. */
public abstract class TaskExecutor {
}
