/*
 * Pager adapter that holds an ordered list of BaseFragment pages and fans device events out to
 * them. getItemPosition always returns POSITION_NONE, so each notifyDataSetChanged from
 * addFragmentAt or removePage makes the pager rebuild every page. setPrimaryItem records the page
 * currently shown, for events meant only for that page. Load and add events are split by
 * Device.isMeter between MetersFragment and SensorsFragment pages, and change events are split the
 * same way except that sensor pages receive every change. The remaining events go to every page
 * unchanged.
 */
package org.cyberix.android.app.smart_home.ui;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.app.smart_home.ui.fragment.BaseFragment;
import org.cyberix.android.app.smart_home.ui.fragment.MetersFragment;
import org.cyberix.android.app.smart_home.ui.fragment.SensorsFragment;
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

public class DevicesPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * List order is pager position, and getItem returns these same instances instead of creating new
   * pages.
   */
  private ArrayList<BaseFragment> fragments = new ArrayList<>();

  /**
   * Null until the pager first calls setPrimaryItem; deviceChanged checks for null before using
   * it.
   */
  private BaseFragment currentFragment;

  public DevicesPagerAdapter(FragmentManager fm) {
    super(fm);
    fragments.clear();
  }

  /**
   * Appends without calling notifyDataSetChanged, unlike addFragmentAt and removePage.
   */
  public void addFragment(BaseFragment baseFragment) {
    fragments.add(baseFragment);
  }

  @Override
  public BaseFragment getItem(final int position) {
    return fragments.get(position);
  }

  /**
   * The position must be in range or ArrayList throws before the pager is notified.
   */
  public void removePage(int position) {
    fragments.remove(position);
    notifyDataSetChanged();
  }

  public void addFragmentAt(final int position, final BaseFragment fragment) {
    fragments.add(position, fragment);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    // The identity check skips reassigning when the same page stays primary. The cast holds
    // because getItem only returns BaseFragment objects.
    if (getCurrentFragment() != object) {
      currentFragment = (BaseFragment) object;
    }
    super.setPrimaryItem(container, position, object);
  }

  public BaseFragment getCurrentFragment() {
    return currentFragment;
  }

  @Override
  public int getItemPosition(Object object) {
    // With POSITION_NONE for every object, no page keeps its place, so after notifyDataSetChanged
    // all pages are dropped and fetched again through getItem.
    return POSITION_NONE;
  }

  public void devicesLoaded(ArrayList<Device> deviceList) {
    // Each page receives its own newly built lists. For example, a meter A and a sensor B give a
    // SensorsFragment page [B] and a MetersFragment page [A]; pages of other types get nothing.
    for (BaseFragment page : fragments) {
      ArrayList<Device> sensors = new ArrayList<>();
      ArrayList<Device> meters = new ArrayList<>();

      for (Device device : deviceList) {
        if (Device.isMeter(device.getKind())) meters.add(device);
        else sensors.add(device);
      }

      if (page instanceof SensorsFragment) {
        page.devicesLoaded(sensors);
      } else if (page instanceof MetersFragment) {
        page.devicesLoaded(meters);
      }
    }
  }

  /**
   * MetersFragment gets only meters and SensorsFragment all other devices, as on a full load.
   */
  public void deviceLoaded(DeviceAddedMessage deviceInfo) {
    // Pages that are neither MetersFragment nor SensorsFragment are not notified.
    for (BaseFragment page : fragments) {
      if (page instanceof MetersFragment) {
        if (Device.isMeter(deviceInfo.deviceInfo.getKind())) {
          page.deviceAdded(deviceInfo);
        }
      } else if (page instanceof SensorsFragment) {
        if (!Device.isMeter(deviceInfo.deviceInfo.getKind())) {
          page.deviceAdded(deviceInfo);
        }
      }
    }
  }

  public void deviceChanged(DeviceChangeMessage deviceInfo) {
    // An empty kind sends the change once to the shown page, if any, instead of filtering by type.
    if (deviceInfo.deviceDto.getKind().isEmpty()) {
      if (getCurrentFragment() != null) {
        getCurrentFragment().deviceChanged(deviceInfo);
      }
      return;
    }
    // With a kind set, meter pages get only meter changes, while sensor pages get every change,
    // including changes to meters.
    for (BaseFragment page : fragments) {
      if (page instanceof MetersFragment) {
        if (Device.isMeter(deviceInfo.deviceDto.getKind())) {
          page.deviceChanged(deviceInfo);
        }
      } else if (page instanceof SensorsFragment) {
        page.deviceChanged(deviceInfo);
      }
    }
  }

  /**
   * From here on, each event goes to every page in list order, whether shown or not, with no
   * filtering by device kind.
   */
  public void deviceStatusChanged(DeviceStatusMessage data) {
    for (BaseFragment page : fragments) {
      page.deviceStatusChanged(data);
    }
  }

  public void startInProcess(String deviceNodeId, String property) {
    for (BaseFragment page : fragments) {
      page.startInProcess(deviceNodeId, property);
    }
  }

  public void devicePropertyChanged(DevicePropertyData propertiesData) {
    for (BaseFragment page : fragments) {
      page.devicePropertyChanged(propertiesData);
    }
  }

  public void dataStatusChanged(DataStatusChangedMessage dataStatusMessage) {
    for (BaseFragment page : fragments) {
      page.dataStatusChanged(dataStatusMessage);
    }
  }

  public void deviceRenamed(String deviceNodeId, String value) {
    for (BaseFragment page : fragments) {
      page.deviceRenamed(deviceNodeId, value);
    }
  }

  public void onAnalyticStatusChanged(AnalyticStatusChangedMessage message) {
    for (BaseFragment page : fragments) {
      page.onAnalyticStatusChanged(message);
    }
  }

  public void deviceRemoved(String deviceNodeId) {
    for (BaseFragment page : fragments) {
      page.deviceRemoved(deviceNodeId);
    }
  }

  /**
   * The error reaches each page through requestFailed; the adapter does not inspect it.
   */
  public void sendError(ERequestError eRequestError) {
    for (BaseFragment page : fragments) {
      page.requestFailed(eRequestError);
    }
  }

  /**
   * The Retrofit response is passed on as is, with no check of its status here.
   */
  public void onResponse(Response response) {
    for (BaseFragment page : fragments) {
      page.onResponse(response);
    }
  }

  public void onVariableChanged(Variable variable) {
    for (BaseFragment page : fragments) {
      page.onVariableChanged(variable);
    }
  }

  public void notifyOrientation(int i) {
    for (BaseFragment page : fragments) {
      page.notifyOrientation(i);
    }
  }

  public void onDividedZoneMessage(List<GuardDevice> message) {
    for (BaseFragment page : fragments) {
      page.onDividedZoneMessage(message);
    }
  }
}
