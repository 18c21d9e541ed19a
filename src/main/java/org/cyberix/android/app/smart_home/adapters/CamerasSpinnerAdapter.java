/*
 * Adapts a list of cameras to a Spinner. The closed spinner shows the selected camera's title in a
 * header layout, and the open drop-down shows each title in an item layout. Both views are
 * inflated anew on every call, and the recycled view passed in is ignored.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.camera.Camera;

/**
 * @noinspection ALL
 */
public class CamerasSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private List<Camera> videoPlatforms;
    private final Activity activity;

    public CamerasSpinnerAdapter(Activity context, List<Camera> items) {
        this.videoPlatforms = items;
        this.activity = context;
    }

    @Override
    public int getCount() {
        return videoPlatforms.size();
    }

    @Override
    public Camera getItem(int position) {
        return videoPlatforms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow a camera when the list changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final Camera camera = getItem(position);
        // With a null root the attach flag has no effect and the layout's own root parameters are
        // not applied.
        final View rowView = inflater.inflate(R.layout.layout_platform_item, null, true);

        TextView txtTitle = rowView.findViewById(R.id.title);
        txtTitle.setText(camera.getTitle());

        return rowView;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        Camera camera = getItem(position);
        final View rowView = inflater.inflate(R.layout.layout_platform_header, null, true);

        TextView txtTitle = rowView.findViewById(R.id.title);
        txtTitle.setText(camera.getTitle());

        return rowView;
    }
}
