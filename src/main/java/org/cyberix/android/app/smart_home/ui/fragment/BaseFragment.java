package org.cyberix.android.app.smart_home.ui.fragment;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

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

/**
 * Base for fragments that receive device, house and request callbacks from the client. Subclasses
 * must implement every callback and may leave the ones they ignore empty.
 */
public abstract class BaseFragment extends Fragment {
    public abstract void notifyOrientation(int orientation);

    public abstract void onDividedZoneMessage(List<GuardDevice> devicesList);

    public abstract void onVariableChanged(Variable variable);

    public abstract void onAnalyticStatusChanged(AnalyticStatusChangedMessage message);

    public abstract void deviceChanged(DeviceChangeMessage message);

    public abstract void deviceAdded(DeviceAddedMessage message);

    /**
     * Метод вызывается с клиента при поступлении данных изменения имени устройства
     *
     * @param deviceId  идентификатор устройчтва
     * @param newValue имя устройства
     */
    public abstract void deviceRenamed(String deviceId, String newValue);

    /**
     * Метод вызывается с клиента при поступлении данных изменения свойства устройства
     *
     * @param data данные изменения свойства
     */
    public abstract void devicePropertyChanged(DevicePropertyData data);

    /**
     * Метод вызывается с клиента при поступлении данных об удалении устройства
     *
     * @param deviceNodeId идентификатор узла устройства
     */
    public abstract void deviceRemoved(String deviceNodeId);

    /**
     * Метод вызывается с клиента при поступлении данных об обновлении устройства
     *
     * @param message данные об обновлении устройства
     */
    public abstract void deviceStatusChanged(DeviceStatusMessage message);

    /**
     * Метод вызывается с клиента по завершении загрузки списка устройств
     *
     * @param list список устройств
     */
    public abstract void devicesLoaded(ArrayList<Device> list);

    /**
     * Метод вызывается с клиента при поступлении данных об обновлении данных устройства
     *
     * @param message служебные данные
     */
    public abstract void dataStatusChanged(DataStatusChangedMessage message);

    /**
     * Метод вызывается когда был получен ответ от с клиента на запрос выполнен
     *
     * @param response данные об обновлении подключения
     */
    public abstract void onResponse(Response response);

    /**
     * Метод вызывается когда был произошла ошибка клиента
     *
     * @param error тип ошибки
     */
    public abstract void requestFailed(ERequestError error);

    /**
     * Метод вызывается когда начался запрос изменения свойства устройства
     *
     * @param nodeId     узел устройства
     * @param propertyId id свойства
     */
    public abstract void startInProcess(String nodeId, String propertyId);

    /**
     * Fades the view in. This does nothing when the view has not been created yet or has already
     * been destroyed, because getView() is then null.
     */
    public void willBeDisplayed() {
        if (getView() != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            getView().startAnimation(anim);
        }
    }

    /**
     * Fades the view out under the same null-view rule. Only the animation runs here; visibility
     * is left to the caller.
     */
    public void willBeHidden() {
        if (getView() != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            getView().startAnimation(anim);
        }
    }
}
