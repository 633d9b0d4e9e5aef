/*
 * List adapter that shows each string of an array as a row. Each row is a vertically centred
 * TextView whose height and side padding come from 48 and 8 passed through
 * Utilities.convertToPixels. A row is built only when no recycled view is offered; otherwise the
 * recycled view is reused and only its text is reset.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.getsocial.sdk.core.Utilities;

public class SimpleStringAdapter extends BaseAdapter {
    private String[] strings;

    public SimpleStringAdapter(Context context, String[] strings) {
        this.strings = strings;
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public String getItem(int position) {
        return strings[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;

        if (convertView == null) {
            int padding = (int)Utilities.convertToPixels(parent.getContext(), 8.0f);
            int viewHeight = (int)Utilities.convertToPixels(parent.getContext(), 48.0f);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);

            view = new TextView(parent.getContext());
            view.setLayoutParams(params);
            view.setPadding(padding, 0, padding, 0);
            view.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // The recycled view is cast straight to TextView, so views passed back here must be
            // ones this adapter created.
            view = (TextView) convertView;
        }

        view.setText(getItem(position));

        return view;
    }
}
