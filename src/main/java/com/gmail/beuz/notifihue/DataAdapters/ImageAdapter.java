package com.gmail.beuz.notifihue.DataAdapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gmail.beuz.notifihue.R;

/**
 * Grid of room icons for ShowAllIcons. Position i shows icons[i], so a click position indexes the
 * same array. The icon equal to selectedIcon sits on a grey circle and is marked selected.
 */
public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    private int[] icons;
    private int selectedIcon;

    /**
     * groupId names the room being edited; the icon it currently has comes in as selectedIcon
     * (0 when none is chosen yet, which marks nothing).
     */
    public ImageAdapter(Context context, int[] icons, String groupId, int selectedIcon) {
        mContext = context;
        this.icons = icons;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        // Recycled cells keep their size and padding, only icon and mark change.
        if (convertView == null) {
            int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            int padding = size / 5;
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(icons[position]);

        boolean selected = icons[position] == selectedIcon;
        imageView.setSelected(selected);
        if (selected) {
            // A half transparent grey circle stands out behind light and dark icons alike.
            Drawable marker = ContextCompat.getDrawable(mContext, R.drawable.circle).mutate();
            marker.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            marker.setAlpha(128);
            imageView.setBackground(marker);
        } else {
            imageView.setBackground(null);
        }

        return imageView;
    }
}
