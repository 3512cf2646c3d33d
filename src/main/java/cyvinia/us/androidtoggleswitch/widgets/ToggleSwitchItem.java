package cyvinia.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cyvinia.us.androidtoggleswitch.R;

/**
 * Holds one item view of the toggle switch with its text and separator views.
 */
public class ToggleSwitchItem {

    private View view;
    private TextView textView;
    private View separator;

    public ToggleSwitchItem(Context context) {
        // Inflated with no parent, so the caller has to attach getView() to a container.
        this(LayoutInflater.from(context).inflate(R.layout.item_widget_toggle_switch, null));
    }

    public ToggleSwitchItem(View rootView) {
        this.view = rootView;
        this.textView = rootView.findViewById(R.id.text_view);
        this.separator = rootView.findViewById(R.id.separator);
    }

    public View getView() {
        return view;
    }

    public TextView getTextView() {
        return textView;
    }

    public View getSeparator() {
        return separator;
    }

    public void showSeparator() {
        getSeparator().setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the separator keeps its space and the item's size does not
     * change.
     */
    public void hideSeparator() {
        getSeparator().setVisibility(View.INVISIBLE);
    }
}
