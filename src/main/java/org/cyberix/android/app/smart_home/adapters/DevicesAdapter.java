/*
 * Feeds a RecyclerView with smart-home devices in one of two modes. Mode 0 shows one row per
 * device, and the row layout is picked from the kinds the device reports. Mode 1 shows one row per
 * meter property that has an apartment, ordered by the digits in that apartment. Each view holder
 * gets a listener that routes taps, edits and history requests to the INotifierFragment. Incoming
 * messages go to a DevicePropertyHolder, whose update callback refreshes the matching rows. Meter
 * holders also load input kinds and save meter configs through MeterClient, sharing one inputKinds
 * map; in mode 1, propertiesMap must be rebuilt after every change to the device list.
 */
package org.cyberix.android.app.smart_home.adapters;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.interfaces.INotifierFragment;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceBehavior;
import org.cyberix.android.iotapi.entity.device.DeviceProperty;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.History;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.meter.InputKind;
import org.cyberix.android.iotapi.net.MeterClient;
import org.cyberix.android.iotapi.net.messages.AnalyticStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DataStatusChangedMessage;
import org.cyberix.android.iotapi.net.messages.DevicePropertyData;
import org.cyberix.android.iotapi.net.messages.DeviceStatusMessage;

import retrofit2.Response;

/**
 * Holds the device list by reference, so setItems, addDevice, removeDevice and clearAdapter change
 * the caller's list itself rather than a copy.
 */
public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "DevicesAdapter";

    /**
     * View-type keys returned by getItemViewType and read back in onCreateViewHolder and
     * onBindViewHolder. They must stay distinct, because RecyclerView pools holders by this number
     * and each branch casts the holder to the class made for its key.
     */
    private static final int TYPE_SENSOR = 0;//SENSOR
    private static final int TYPE_METER_LIST = 4;//METER IN LIST
    private static final int TYPE_ON_OFF = 2;//ON_OFF
    private static final int TYPE_RGB = 3;//RGB
    private static final int TYPE_IR_MODULE = 7;//REMOTE_LEARNING
    private static final int TYPE_METER = 1;//METER_COMPLEX
    private static final int TYPE_DIMMER = 5;//DIMMER
    private static final int TYPE_THERMOSTAT = 6;//THERMOSTAT

    /**
     * Device list for mode 0 and the source of the property rows in mode 1. It is the very list
     * passed in, not a copy.
     */
    private List<Device> mValues;
    /**
     * Rows of mode 1, each a meter property paired with the device that owns it. It is null until
     * mode 1 is first entered through setSort, and after that modifyPropertiesMap clears and
     * refills it in place.
     */
    private List<Pair<Device, DeviceProperty>> propertiesMap;
    private int mSortType = 0; // 0 - по устройствам, 1 - показания счетчиков в списке
    /**
     * Role handed only to the meters container holder; the two-argument constructor sets USER.
     */
    private UserInfo.Role mRole;

    /**
     * Receives every user action the holders forward: renames, resets, removals, opening details,
     * property saves and history requests.
     */
    private INotifierFragment iNotifier;
    /**
     * Receives incoming per-device updates; its listener, built in init, turns a device back into
     * row refreshes.
     */
    private DevicePropertyHolder devicePropertyHolder;
    /**
     * Single pending history callback. Each checkOldHistory from a meter holder overwrites it, and
     * onResponse uses it at most once before clearing it, so only the latest request is answered.
     */
    private DevicePropertyHolder.IHistoryListener currentHistoryListener;

    /**
     * Input kinds keyed by kind string. It is empty until the first successful load and is then
     * replaced as a whole by each later load, so getInputKinds returns null for a kind not yet
     * loaded.
     */
    private Map<String, List<InputKind>> inputKinds;

    /**
     * Defaults the role to USER, which only the meters container holder receives.
     */
    public DevicesAdapter(ArrayList<Device> items, INotifierFragment iNotifier) {
        mRole = UserInfo.Role.USER;
        init(items, iNotifier);
    }

    /**
     * The given role reaches only the meters container holders made in onCreateViewHolder.
     */
    public DevicesAdapter(ArrayList<Device> items, INotifierFragment iNotifier, UserInfo.Role role) {
        mRole = role;
        init(items, iNotifier);
    }

    public void changeDividedZones(List<GuardDevice> dividedZones) {
    }

    /**
     * Shared setup for both constructors: keeps the notifier and the list, and builds the
     * DevicePropertyHolder whose update callback maps a device back to adapter positions. It also
     * starts inputKinds as an empty map, so getInputKinds can be called before any load.
     */
    private void init(ArrayList<Device> items, INotifierFragment iNotifier) {
        this.iNotifier = iNotifier;
        mValues = items;
        devicePropertyHolder = new DevicePropertyHolder(new DevicePropertyHolder.IDevicePropertyHolderListener() {
            @Override
            public void notifyDeviceUpdate(Device device) {
                // Every position with a matching id is refreshed, not just the first. The search
                // uses mValues, or in mode 1 the property rows, as it is at call time, so it
                // follows lists later set by setItems.
                if (mSortType == 1) {
                    for (int i = 0; i < propertiesMap.size(); ++i) {
                        if (propertiesMap.get(i).first.id.equals(device.id)) {
                            notifyItemChanged(i);
                        }
                    }
                    return;
                }
                // Position counts every entry, matched or not, so it stays the adapter index of d.
                int position = 0;
                for (Device d : mValues) {
                    if (d.id.equals(device.id)) {
                        notifyItemChanged(position);
                    }
                    position++;
                }
            }
        });
        inputKinds = new HashMap<>();
    }

    /**
     * Picks the layout for a position, and every row is a meter row in mode 1. In mode 0 the order
     * of checks settles overlaps: a device with both REMOTE_LEARNING and THERMOSTAT_SET_POINT
     * becomes an IR row, because isIrModule runs first. One with ON_OFF and SWITCH_MULTI_LEVEL
     * becomes a dimmer before its main kind is read. Only then does getKind choose among the
     * meters, ON_OFF and RGB, and any other kind shows as a sensor.
     */
    @Override
    public int getItemViewType(int position) {
        if (mSortType == 1) {
            return TYPE_METER_LIST;
        }
        if (isIrModule(mValues.get(position))) {
            return TYPE_IR_MODULE;
        }
        if (isDimmer(mValues.get(position))) {
            return TYPE_DIMMER;
        }
        if (isThermostat(mValues.get(position))) {
            return TYPE_THERMOSTAT;
        }
        // Mode 1 has already returned above, so with mSortType 0 the meter kinds here yield
        // TYPE_METER.
        switch (mValues.get(position).getKind()) {
            case "METER_COMPLEX":
                return mSortType == 0 ? TYPE_METER : TYPE_METER_LIST;
            case "ON_OFF":
                return TYPE_ON_OFF;
            case "RGB_LAMP":
                return TYPE_RGB;
            case "WATER_METER_COMPLEX":
                return mSortType == 0 ? TYPE_METER : TYPE_METER_LIST;
            case "WARM_METER_COMPLEX":
                return mSortType == 0 ? TYPE_METER : TYPE_METER_LIST;
            default:
                return TYPE_SENSOR;
        }
    }

    /**
     * A dimmer has SWITCH_MULTI_LEVEL plus either ON_OFF or the absence of both RGB_LAMP and
     * REMOTE_LEARNING, and it has none of the three meter kinds. For example, RGB_LAMP with
     * SWITCH_MULTI_LEVEL is not a dimmer, but adding ON_OFF makes it one; SWITCH_MULTI_LEVEL with
     * WATER_METER_COMPLEX never is.
     */
    private boolean isDimmer(Device device) {
        return ((device.isContainsKind("ON_OFF")
                && device.isContainsKind("SWITCH_MULTI_LEVEL"))
                || (!device.isContainsKind("RGB_LAMP") && !device.isContainsKind("REMOTE_LEARNING")
                && device.isContainsKind("SWITCH_MULTI_LEVEL")))
                && !device.isContainsKind("METER_COMPLEX")
                && !device.isContainsKind("WATER_METER_COMPLEX")
                && !device.isContainsKind("WARM_METER_COMPLEX");
    }

    private boolean isThermostat(Device device) {
        return device.isContainsKind("THERMOSTAT_SET_POINT");
    }

    private boolean isIrModule(Device device) {
        return device.isContainsKind("REMOTE_LEARNING");
    }

    /**
     * Mode 1 ids come from the property's hash, and mode 0 multiplies the position by the device's
     * hash. The product is computed in int before widening to long, so it can wrap, and position 0
     * gives 0 for any device.
     */
    @Override
    public long getItemId(int position) {
        if (mSortType == 1) {
            return propertiesMap.get(position).second.hashCode();
        }
        return position * mValues.get(position).hashCode();
    }

    /**
     * Builds a holder for the view type given by getItemViewType. Both meter types also get an
     * IMeterConfigListener; they forward history, data-status and single-property saves to the
     * notifier and do nothing on onDeviceClicked. The device types open the details screen on tap.
     * Any key not matched in the chain, including TYPE_SENSOR, falls through to the sensor holder
     * at the end.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == TYPE_METER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_meters_container, viewGroup, false);
            // Only the container layout gets its image set here, to the meter icon, before the
            // holder is made.
            ImageView deviceImage = view.findViewById(R.id.device_image);
            deviceImage.setImageResource(R.drawable.ic_meter);
            return new ViewHolderMetersContainer(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {

                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                    iNotifier.setProperties(controllerId, device);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {

                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {
                    // Keeps the listener so onResponse can hand it the history reply; a second
                    // request before the reply replaces it.
                    currentHistoryListener = listener;
                    iNotifier.checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial);
                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
                    iNotifier.applyHistory(controllerId, device, propertyId, historyId);
                }
            }, new IMeterConfigListener() {
                @Override
                public void requestInputKinds(InputKindsListener inputKindsListener) {
                    Log.i(TAG, "IMeterConfigListener requestInputKinds ViewHolderMetersContainer");
                    requestMeterInputKinds(inputKindsListener);
                }

                // Returns null when the kind is absent or nothing has loaded yet.
                @Override
                public List<InputKind> getInputKinds(String kind) {
                    return inputKinds.get(kind);
                }

                @Override
                public void setupMeterConfigs(Device device) {
                    // device.configs must be non-null here, since its size is logged before the
                    // request is sent.
                    Log.i(TAG, "IMeterConfigListener " + device.controllerId + " "
                            + device.id + " " + device.configs.size());
                    requestSetupMeterConfigs(device);
                }
            }, mRole);
        } else if (i == TYPE_METER_LIST) {
            // The list-mode holder gets no role, unlike the container holder.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_meter, viewGroup, false);
            return new ViewHolderMeter(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                    iNotifier.setProperties(controllerId, device);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {
                    iNotifier.checkedDataStatus(controllerId, nodeId, propertyId);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {

                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {
                    currentHistoryListener = listener;
                    iNotifier.checkOldHistory(controllerId, nodeId, propertyId, apartment, group, serial);
                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {
                    iNotifier.applyHistory(controllerId, device, propertyId, historyId);
                }
            }, new IMeterConfigListener() {
                @Override
                public void requestInputKinds(InputKindsListener inputKindsListener) {
                    Log.i(TAG, "IMeterConfigListener requestInputKinds ViewHolderMeters");
                    requestMeterInputKinds(inputKindsListener);
                }

                @Override
                public List<InputKind> getInputKinds(String kind) {
                    return inputKinds.get(kind);
                }

                @Override
                public void setupMeterConfigs(Device device) {
                    Log.i(TAG, "IMeterConfigListener " + device.controllerId + " "
                            + device.id + " " + device.configs.size());
                    requestSetupMeterConfigs(device);
                }
            });
        } else if (i == TYPE_ON_OFF) {
            // ON_OFF and RGB rows forward both the single-property and the JSON saves, while
            // dimmer, IR and thermostat rows forward only the single-property one.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
            return new ViewHolderOnOff(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                    launchDetailsFragment(device);
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, value);
                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

                }
            });
        } else if (i == TYPE_RGB) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
            return new ViewHolderRGB(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                    launchDetailsFragment(device);
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, value);
                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

                }
            });
        } else if (i == TYPE_DIMMER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
            return new ViewHolderDimmer(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                    launchDetailsFragment(device);
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {

                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

                }
            });
        } else if (i == TYPE_IR_MODULE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
            return new ViewHolderIR(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                    launchDetailsFragment(device);
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {

                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

                }
            });
        } else if (i == TYPE_THERMOSTAT) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
            return new ViewHolderThermostat(view, new DevicePropertyHolder.IDeviceHolderListener() {
                @Override
                public void onDeviceClicked(Device device) {
                    launchDetailsFragment(device);
                }

                @Override
                public void onResetClicked(Device device) {
                    callResetDevice(device);
                }

                @Override
                public void onLayoutSetup(View view, Device device) {
                    setupOptions(view, device);
                }

                @Override
                public void setProperties(String controllerId, Device device) {
                }

                @Override
                public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

                }

                @Override
                public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {
                    iNotifier.setPropertiesDevice(controllerId, nodeId, propertyId, value);
                }

                @Override
                public void setPropertiesDevice(String controllerId, String nodeId, JsonObject value) {

                }

                @Override
                public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

                }
            });
        }
        // Sensor holder, reached for TYPE_SENSOR and any key not handled above. Its listener only
        // opens details, resets and sets up the options menu, and it drops every save and history
        // call.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_device, viewGroup, false);
        return new ViewHolderSensor(view, new DevicePropertyHolder.IDeviceHolderListener() {
            @Override
            public void onDeviceClicked(Device device) {
                launchDetailsFragment(device);
            }

            @Override
            public void onResetClicked(Device device) {
                callResetDevice(device);
            }

            @Override
            public void onLayoutSetup(View view, Device device) {
                setupOptions(view, device);
            }

            @Override
            public void setProperties(String controllerId, Device device) {
            }

            @Override
            public void checkOldHistory(String controllerId, String nodeId, String propertyId, String apartment, String group, String serial, DevicePropertyHolder.IHistoryListener listener) {

            }

            @Override
            public void checkedDataStatus(String controllerId, String nodeId, String propertyId) {

            }

            @Override
            public void setPropertiesDevice(String controllerId, String nodeId, JsonObject input) {

            }

            @Override
            public void setPropertiesDevice(String controllerId, String nodeId, String propertyId, DevicePropertyValue value) {

            }

            @Override
            public void applyHistory(String controllerId, Device device, String propertyId, String historyId) {

            }
        });
    }

    /**
     * Fetches input kinds on a new thread and delivers them on the main thread, where the JSON is
     * read as a map from kind to a list of InputKind. A failure calls onConfigLoadFailed and
     * leaves the old map in place. Each call makes its own MeterClient and subscription.
     */
    private void requestMeterInputKinds(IMeterConfigListener.InputKindsListener inputKindsListener) {
        new MeterClient().getInputKinds()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JsonElement>() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "requestInputKinds onError: " + e.getCause());
                        inputKindsListener.onConfigLoadFailed();
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        Log.i(TAG, "requestInputKinds PRESSURE");
                        Gson gson = new Gson();
                        Map<String, List<InputKind>> tmpData = gson.fromJson(
                                jsonElement,
                                new TypeToken<Map<String, List<InputKind>>>() {
                                }.getType());
                        // Swapped whole rather than merged, so kinds missing from this reply are
                        // gone afterwards. The swap happens before onConfigLoaded, so the listener
                        // already reads the new data through getInputKinds.
                        inputKinds = tmpData;
                        inputKindsListener.onConfigLoaded();
                    }
                });
    }

    /**
     * Sends the device's configs for its controller and id, and on a reply passes the device to
     * the property holder's notifyDeviceUpdate. The reply is only logged, with its status code
     * unread, and an error is only logged as well.
     */
    private void requestSetupMeterConfigs(Device device) {
        new MeterClient().setupMeterConfigs(device.controllerId, device.id, device.configs)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Response<Void>>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "setupMeterConfigs onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "setupMeterConfigs onError");
                    }

                    @Override
                    public void onNext(Response<Void> okResponse) {
                        Log.i(TAG, "setupMeterConfigs OK, " + okResponse);
                        devicePropertyHolder.notifyDeviceUpdate(device);
                    }
                });
    }


    /**
     * Fills a holder from the data of the current mode: device holders read mValues at pos, and
     * the meter list holder reads propertiesMap at pos. Each branch casts to the class that
     * onCreateViewHolder made for that view type, so the two chains must stay in step. The bind
     * position is kept as the item view's tag.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        if (viewHolder.getItemViewType() == TYPE_METER) {
            ViewHolderMetersContainer metersContainerViewHolder = (ViewHolderMetersContainer) viewHolder;
            metersContainerViewHolder.setupView(mValues.get(pos));
            metersContainerViewHolder.mView.findViewById(R.id.layout_meter_container);
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_ON_OFF) {
            ViewHolderOnOff device = (ViewHolderOnOff) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_DIMMER) {
            ViewHolderDimmer device = (ViewHolderDimmer) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_THERMOSTAT) {
            ViewHolderThermostat device = (ViewHolderThermostat) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_RGB) {
            ViewHolderRGB device = (ViewHolderRGB) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_METER_LIST) {
            ViewHolderMeter device = (ViewHolderMeter) viewHolder;
            // One row per property: the property, its owning device and the property's place in
            // that device, as the registrator's own list gives it.
            Pair<Device, DeviceProperty> row = propertiesMap.get(pos);
            device.setupView(row.second, row.first, row.first.properties().indexOf(row.second));
            viewHolder.itemView.setTag(pos);
        } else if (viewHolder.getItemViewType() == TYPE_IR_MODULE) {
            ViewHolderIR device = (ViewHolderIR) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        } else {
            ViewHolderSensor device = (ViewHolderSensor) viewHolder;
            device.setupView(mValues.get(pos));
            viewHolder.itemView.setTag(pos);
        }
    }

    /**
     * Zero while no list is set. In mode 1 the count is the number of meter property rows, which
     * can be more or fewer than the devices.
     */
    @Override
    public int getItemCount() {
        if (mValues == null) {
            return 0;
        }
        if (mSortType == 1) {
            return propertiesMap.size();
        }
        return mValues.size();
    }

    /**
     * Takes the list by reference. In mode 1 the rows are rebuilt before the full refresh, so
     * getItemCount and onBindViewHolder never read rows of the old list.
     */
    public void setItems(ArrayList<Device> items) {
        mValues = items;
        if (mSortType == 1) {
            modifyPropertiesMap();
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the current list in place, and that list is also the caller's; propertiesMap is not
     * rebuilt here.
     */
    public void clearAdapter() {
        mValues.clear();
        Log.i(TAG, "mValues " + mValues.size());
        notifyDataSetChanged();
    }

    /**
     * Sets the title on every device with this id and passes each one to the property holder; no
     * row refresh is requested here.
     */
    public void renameDevice(String deviceId, String title) {
        Log.i(TAG, "renameDevice " + deviceId);
        for (Device device : mValues) {
            if (device.id.equals(deviceId)) {
                device.title = title;
                devicePropertyHolder.renameDevice(device);
            }
        }
    }

    /**
     * Uses the same matching as renameDevice: every device with the message's id takes the change
     * and is passed to the holder's renameDevice.
     */
    public void onAnalyticStatusChanged(AnalyticStatusChangedMessage message) {
        for (Device device : mValues) {
            if (device.id.equals(message.deviceId)) {
                device.onAnalyticStatusChanged(message);
                devicePropertyHolder.renameDevice(device);
            }
        }
    }

    /**
     * Offers the message to the holder once per device, so the holder, not this loop, decides
     * which device it concerns.
     */
    public void changeStatus(DeviceStatusMessage message) {
        Log.i(TAG, "changeStatus: " + message.deviceId + " " + message.newStatus);
        for (Device device : mValues) {
            devicePropertyHolder.changeStatus(message, device);
        }
    }

    /**
     * The holder sees every device first, so the device data is current before mode 1 rebuilds its
     * rows from it. Rows are then matched by property id alone, so equal property ids on two
     * devices both refresh.
     */
    public void changeProperty(DevicePropertyData pProperty) {
        for (Device device : mValues) {
            devicePropertyHolder.changeProperty(pProperty, device);
        }
        if (mSortType == 1) {
            modifyPropertiesMap();
            for (int i = 0; i < propertiesMap.size(); ++i) {
                if (propertiesMap.get(i).second.id.equals(pProperty.propertyId)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void changeDataStatus(DataStatusChangedMessage pProperty) {
        for (Device device : mValues) {
            devicePropertyHolder.changeDataStatus(pProperty, device);
        }
    }

    /**
     * Removes every device with this node id. pos counts only kept devices, so after a removal the
     * next device takes the removed index: with [A,B,B,C] and node B, both removals are reported
     * at position 1. Mode 1 skips these per-item notices and instead rebuilds and refreshes all
     * rows once at the end.
     */
    public void removeDevice(String nodeId) {
        int pos = 0;
        for (Iterator<Device> i = mValues.iterator(); i.hasNext(); ) {
            Device item = i.next();
            if (item.nodeId.equals(nodeId)) {
                i.remove();
                // Notify the adapter
                if (mSortType != 1) {
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos, mValues.size());
                }
                // Called once per removed device, so twice when two devices match.
                devicePropertyHolder.removeDevice(nodeId);
            } else {
                pos++;
            }
        }
        if (mSortType == 1) {
            modifyPropertiesMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Only a THERMOSTAT_MODE property flags the device as in process and refreshes its row, and
     * other kinds leave it untouched. Every device with the node id is checked, not just the
     * first.
     */
    public void startInProcess(String nodeId, String propertyId) {
        for (int i = 0; i < mValues.size(); ++i) {
            if (mValues.get(i).nodeId.equals(nodeId)) {
                String kind = mValues.get(i).getKindByPropertyId(propertyId);
                if (kind.equals("THERMOSTAT_MODE")) {
                    mValues.get(i).inProcess = true;
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Replaces every device with the same id, or appends the device when none matches, and returns
     * true only when it was appended. In mode 1 the per-item notices are skipped and the rows are
     * rebuilt and refreshed as a whole.
     */
    public boolean addDevice(Device device) {
        boolean findEqual = false;
        for (int i = 0; i < mValues.size(); ++i) {
            if (mValues.get(i).id.equals(device.id)) {
                mValues.set(i, device);
                if (mSortType != 1) {
                    notifyItemChanged(i);
                }
                findEqual = true;
            }
        }

        // если не найден такой девайс, то добавляем в список
        if (!findEqual) {

            mValues.add(device);
            if (mSortType != 1) {
                notifyItemInserted(mValues.size() - 1);
            }
        }
        if (mSortType == 1) {
            modifyPropertiesMap();
            notifyDataSetChanged();
        }
        return !findEqual;
    }

    /**
     * Shows the options button and builds a fresh popup on each tap. The node id named below gets
     * the immutable menu and every other device gets the full one. Rename opens the name dialog,
     * and remove goes straight to the notifier.
     */
    private void setupOptions(View view, Device device) {
        view.findViewById(R.id.device_options).setVisibility(View.VISIBLE);
        view.findViewById(R.id.device_options).setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(view.getContext(), v);
            Menu menu = popup.getMenu();
            // The literal is compared first, so a null nodeId gives false instead of throwing.
            if ("ZWAVE_CYBERIX_1".equals(device.nodeId)) {
                popup.getMenuInflater().inflate(R.menu.menu_device_immutable, menu);
            } else {
                popup.getMenuInflater().inflate(R.menu.menu_device, menu);
            }
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.rename) {
                    callRenameDialog(view, device);
                } else if (item.getItemId() == R.id.remove) {
                    callRemoveDialog(device);
                }
                // Reports the item as not handled by this listener.
                return false;
            });
            popup.show();

        });
    }

    /**
     * Prefills the current title and accepts 1 to 50 characters, with the critical colour used for
     * the input range. On confirm, the device object's title is changed before the notifier is
     * called, so the local device already carries the new name.
     */
    private void callRenameDialog(View itemView, Device device) {
        String oldDeviceName = device.title;
        new MaterialDialog.Builder(itemView.getContext())
                .title(R.string.input_device_name)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(1, 50, ContextCompat.getColor(itemView.getContext(), R.color.colorCritical))
                .input(itemView.getContext().getString(R.string.device_name), oldDeviceName, (dialog, newDeviceName) -> {
                    device.title = newDeviceName.toString();
                    iNotifier.renameDevice(device);
                }).show();
    }

    private void callResetDevice(Device device) {
        iNotifier.resetDevice(device);
    }

    /**
     * No dialog is opened here; the removal is handed to the notifier's startRemoveDevice.
     */
    private void callRemoveDialog(Device device) {
        iNotifier.startRemoveDevice(device);
    }

    private void launchDetailsFragment(Device device) {
        iNotifier.onDetailsFragment(device);
    }

    // param sorted - 0 - по устройствам, 1 - все части заданных счетчиков
    public int getSortType() {
        return mSortType;
    }

    /**
     * Only 1 builds the property rows, and any other value runs the device paths. The rows are
     * built before notifyDataSetChanged, so the refresh reads the new count.
     */
    public void setSort(int sortType) {
        mSortType = sortType;
        if (mSortType == 1) {
            modifyPropertiesMap();
        }
        notifyDataSetChanged();
    }

    // cостовляем массив всех счетчиков
    private void modifyPropertiesMap() {
        if (this.propertiesMap == null) {
            this.propertiesMap = new ArrayList<>();
        } else {
            this.propertiesMap.clear();
        }
        for (Device devise : mValues) {
            for (DeviceProperty property : devise.properties()) {
                if (DeviceBehavior.isMeterKind(property.kind)) {
                    if (!TextUtils.isEmpty(property.apartment)) {
                        this.propertiesMap.add(Pair.create(devise, property));
                    }
                }
            }
        }
        sortPropertiesByAddress(this.propertiesMap);
    }

    // сортируем список по адресам
    private void sortPropertiesByAddress(List<Pair<Device, DeviceProperty>> properties) {
        Collections.sort(properties, (o1, o2) -> {
            String str1 = o1.second.apartment;
            String str2 = o2.second.apartment;
            return extractInt(str1) - extractInt(str2);
        });
    }

    // получаем числовое значение номера
    private int extractInt(String s) {
        // \D matches any non-digit, so letters and separators anywhere are dropped and the
        // remaining digits join: "3-14" gives 314.
        String num = s.replaceAll("\\D", "");
        int value = 0;
        try {
            value = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            // too long or empty number, treated as 0
        }
        return num.isEmpty() ? 0 : value;
    }

    /**
     * Hands a History reply to the pending history listener. The listener is cleared after any
     * reply, History or not, so each checkOldHistory is answered at most once. With no listener
     * pending, the call does nothing.
     */
    public void onResponse(Response response) {
        if (currentHistoryListener != null) {
            if (response.body() instanceof History) {
                currentHistoryListener.onResponseHistory(response);
            }
            currentHistoryListener = null;
        }

    }
}
