package app.ui3;

/** Marks an input view made of several inputs whose events it handles itself. */
public interface InputEventListener {
}
