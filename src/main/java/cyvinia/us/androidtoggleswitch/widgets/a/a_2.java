package cyvinia.us.androidtoggleswitch.widgets.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cyvinia.us.androidtoggleswitch.R;

public class a_2 {

    private View a;
    private TextView b;
    private View c_3;

    public a_2(Context context) {
        this(LayoutInflater.from(context).inflate(R.layout.item_widget_toggle_switch, null));
    }

    public a_2(View rootView) {
        this.a = rootView;
        this.b = (TextView) rootView.findViewById(R.id.text_view);
        this.c_3 = rootView.findViewById(R.id.separator);
    }

    public View a() {
        return a;
    }

    public TextView b() {
        return b;
    }

    public View c() {
        return c_3;
    }

    public void d() {
        c().setVisibility(View.VISIBLE);
    }

    public void e() {
        c().setVisibility(View.INVISIBLE);
    }
}
