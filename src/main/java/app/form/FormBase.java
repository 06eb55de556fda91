package app.form;

/**
 * Marks a screen model that is a question form (a Node of items or a single MapDataSource item),
 * whose item types decide whether the screen opens full screen.
 */
public interface FormBase {
}
