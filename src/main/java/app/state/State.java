package app.state;

/** The state type that {@link Stateful} exposes; no caller reads its members. */
public final class State {
}
