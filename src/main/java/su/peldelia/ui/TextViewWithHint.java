/*
 * Compound field that inflates text_field_layout into this FrameLayout and keeps its main text and
 * hint TextViews. setText and setHint forward strings to those children, and the getters expose
 * the children for direct styling.
 */
package su.peldelia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import su.peldelia.R;

public class TextViewWithHint extends FrameLayout {
    private TextView hintText;
    private TextView mainText;

    public TextViewWithHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    private void inflateViews() {
        // With this view as the root, the layout's children are attached to it and inflate returns
        // this view, so the lookups search its subtree.
        View child = inflate(getContext(), R.layout.text_field_layout, this);
        this.mainText = child.findViewById(R.id.main_text);
        this.hintText = child.findViewById(R.id.hint);
    }

    public TextView getHintView() {
        return this.hintText;
    }

    public TextView getTextView() {
        return this.mainText;
    }

    public void setHint(String hint) {
        // Stays null if the layout has no view with that id, in which case the call does nothing.
        if (this.hintText != null) {
            this.hintText.setText(hint);
        }
    }

    public void setText(String text) {
        if (this.mainText != null) {
            this.mainText.setText(text);
        }
    }
}
