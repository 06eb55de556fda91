package app.ui.item;

/** The screen that a GroupExpandButton reports its expand and collapse clicks to. */
public interface ExpandCallback {
}
