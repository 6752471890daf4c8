package app.loader;

/** androidx.loader's LoaderManager as the shrinker left it: no members are called. */
public abstract class LoaderManager {
}
