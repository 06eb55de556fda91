/*
 * Wraps one OptionItem for the answer list, copying its value text and enabled flag, and starts it
 * as selected only when the option is preselected.
 */
package app.answer;

import options.OptionItem;

public class AnswerItem {
    public OptionItem answer;
    public boolean enabled;
    public boolean selected;
    public String text;

    public AnswerItem(OptionItem option) {
        this.answer = option;
        this.text = option.getValue();
        this.enabled = option.enabled;
        if (this.answer.preselected) {
            this.selected = true;
        }
    }
}
