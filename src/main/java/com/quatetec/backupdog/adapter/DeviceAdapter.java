/*
 * Adapts a list of StorageDevice items into rows inflated from the layout given to the
 * constructor, showing each item's name, usage text and a type-based icon. Rows are recycled
 * through a ViewHolder stored as the view tag, so findViewById runs only once per inflated row.
 */
package com.quatetec.backupdog.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.R;
import com.quatetec.backupdog.SplashActivity;
import com.quatetec.backupdog.util.StorageDevice;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<StorageDevice> {
    private int layoutRes;

    /**
     * The resource id is kept for getView, which inflates this layout itself rather than using
     * ArrayAdapter's default text binding.
     */
    public DeviceAdapter(Context context, int textViewResourceId, List<StorageDevice> objects) {
        super(context, textViewResourceId, objects);
        layoutRes = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // Inflated without a parent, so the layout params in the resource are not resolved
            // against the list.
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_device_name);
            viewHolder.usageView = (TextView) convertView.findViewById(R.id.text_device_usage);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.image_device_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        StorageDevice storageDevice = getItem(position);
        int type = storageDevice.getType();

        // Type 4 shows the logo bitmap from SplashActivity.loadBitmap and an empty usage text.
        // Other types get their name, usage and an icon from iconForType.
        if (type != 4) {
            viewHolder.nameView.setText(storageDevice.getTitle());
            viewHolder.usageView.setText(storageDevice.getSummary());
            int iconId = iconForType(type);
            viewHolder.iconView.setImageResource(iconId);
        } else {
            viewHolder.nameView.setText(storageDevice.getTitle());
            viewHolder.usageView.setText("");
            Bitmap bitmap = SplashActivity.loadBitmap(CustomApplication.getContext(), R.drawable.logo);
            viewHolder.iconView.setImageBitmap(bitmap);
        }

        return convertView;
    }

    /**
     * Types 0 through 3 map to icon_device and anything else to icon_file; for example, type 2
     * gives icon_device and type 5 gives icon_file.
     */
    private int iconForType(int type) {
        int imageId;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                imageId = R.drawable.icon_device;
                break;

            default:
                imageId = R.drawable.icon_file;
                break;
        }
        return imageId;
    }

    /**
     * Child views of one row, cached as that row's tag.
     */
    class ViewHolder {
        TextView nameView;
        TextView usageView;
        ImageView iconView;
    }
}
