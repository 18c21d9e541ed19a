/*
 * Gives a Spinner the titles of a list of DeviceProperty objects. The closed spinner uses the
 * header layout and the open dropdown uses the item layout, and both show prop.title. Item ids are
 * simply positions.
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
import org.cyberix.android.iotapi.entity.device.DeviceProperty;

public class DevicePropertyAdapter
        extends BaseAdapter
        implements SpinnerAdapter
{

    private List<DeviceProperty> deviceProperties;
    private final Activity activity;

    public DevicePropertyAdapter(Activity activity, List<DeviceProperty> deviceProperties)
    {
        this.deviceProperties = deviceProperties;
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return deviceProperties.size();
    }

    @Override
    public DeviceProperty getItem(int index)
    {
        return deviceProperties.get(index);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getDropDownView(int position, View recycle, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        DeviceProperty prop = getItem(position);
        // A new view is inflated on every call and the recycle view is ignored; because the root
        // is null, the attach flag has no effect and the inflated view itself is returned.
        View itemView = inflater.inflate(R.layout.layout_platform_item, null, true);
        TextView textView = itemView.findViewById(R.id.title);
        textView.setText(prop.title);
        return itemView;
    }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        DeviceProperty prop = getItem(position);
        View headerView = inflater.inflate(R.layout.layout_platform_header, null, true);
        TextView textView = headerView.findViewById(R.id.title);
        textView.setText(prop.title);
        return headerView;
    }
}
