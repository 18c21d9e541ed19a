/*
 * Placeholder fragment that only shows its title followed by a fixed resource string and ignores
 * every callback it overrides from BaseFragment. newInstance stores the title in the arguments,
 * and onCreateView reads it back, so the fragment must be built through newInstance. None of the
 * device, request or message callbacks change any state or view, and the fragment keeps no fields
 * beyond its log tag.
 */
package org.cyberix.android.app.smart_home.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.enums.ERequestError;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceAddedMessage;
import org.cyberix.android.iotapi.net.messages.DeviceChangeMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;

import retrofit2.Response;

public class MockFragment extends BaseFragment {

    private static final String TAG = "MockFragment";

    public MockFragment() {
    }

    /**
     * Puts the title under the "title" key that onCreateView reads.
     */
    public static MockFragment newInstance(String title) {
        MockFragment fragment = new MockFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_mock, container, false);
        TextView title = view.findViewById(R.id.text_mock);
        // The title and the resource text are joined with one space; a missing title appears as
        // the text "null", following Java string concatenation.
        title.setText(getArguments().getString("title") + " " + getString(R.string.in_develop));
        return view;
    }

    /**
     * Each callback from here down discards its input, so no device, error or message events
     * affect this screen.
     */
    @Override
    public void dataStatusChanged(DataStatusChangedMessage dscm) {
    }

    @Override
    public void devicesLoaded(ArrayList<Device> devices) {
    }

    @Override
    public void requestFailed(ERequestError error) {
    }

    @Override
    public void devicePropertyChanged(DevicePropertyData property) {
    }

    @Override
    public void deviceStatusChanged(DeviceStatusMessage status) {
    }

    @Override
    public void deviceAdded(DeviceAddedMessage dam) {
    }

    @Override
    public void deviceRenamed(String deviceId, String name) {
    }

    @Override
    public void startInProcess(String nodeId, String propertyId) {
    }

    @Override
    public void deviceRemoved(String deviceNodeId) {
    }

    @Override
    public void notifyOrientation(int orientation) {
    }

    @Override
    public void onVariableChanged(Variable variable) {
    }

    @Override
    public void deviceChanged(DeviceChangeMessage deviceChangeMessage) {
    }

    @Override
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage msg) {
    }

    @Override
    public void onDividedZoneMessage(List<GuardDevice> guardDevices) {
    }

    @Override
    public void onResponse(Response response) {
    }
}
