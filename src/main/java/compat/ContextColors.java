package compat;

/** Superclass of the receiver helper zao; no members are called. */
public abstract class ContextColors {
}
