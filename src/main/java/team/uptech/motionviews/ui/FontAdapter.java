package team.uptech.motionviews.ui;

import fonts.FontManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class FontAdapter extends ArrayAdapter< String > {
    private final LayoutInflater inflater;
    private final FontManager fontProvider;

    public FontAdapter(Context context, List< String > fonts, FontManager provider) {
        // Resource id 0 is passed because getView inflates every row itself, so ArrayAdapter's own
        // row layout is never used.
        super(context, 0, fonts);
        inflater = LayoutInflater.from(context);
        fontProvider = provider;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ItemHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and
        // given a holder in its tag. Otherwise the holder is read back from the tag, which skips
        // the findViewById lookup.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder)convertView.getTag();
        }

        String font = getItem(position);
        // Both typeface and text are set on every call, since a recycled row still shows the
        // previous item's font and name.
        holder.label.setTypeface(fontProvider.getTypeface(font));
        holder.label.setText(font);

        return convertView;
    }

    /**
     * Caches the row's single text view, found by the platform id text1 of simple_list_item_1.
     */
    private static class ItemHolder {

        TextView label;

        ItemHolder(View view) {
            label = view.findViewById(android.R.id.text1);
        }
    }
}
