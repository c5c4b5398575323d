/*
 * A power-menu adapter for font items. It writes each item's title into the row's text view with
 * id icon_video_play, then lets MenuBaseAdapter build and return the row from the same
 * convertView.
 */
package team.uptech.motionviews.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltavel.facefilter.R;
import com.skydoves.powermenu.MenuBaseAdapter;

class FontMenuAdapter extends MenuBaseAdapter< FontMenuItem > {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The item is looked up by position so that its title can be set before the base adapter
        // handles the row.
        FontMenuItem item = (FontMenuItem) getItem(position);
        ((TextView)convertView.findViewById(R.id.icon_video_play)).setText(item.getTitle());

        return super.getView(position, convertView, parent);
    }
}
