/*
 * Maps house, controller, guard and user-info calls one to one onto the inherited client. Each
 * call returns the client's Observable with no scheduler and no listener. Rename and create calls
 * first wrap their loose arguments in a body object.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.ControllerRename;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.HouseCreate;
import org.cyberix.android.iotapi.entity.house.HouseMode;
import org.cyberix.android.iotapi.entity.house.HouseRename;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.entity.house.VariableValue;

import retrofit2.Response;

public class HouseClient extends AbstractClient<IHouse> {


    /**
     * Variable name that setHouseMode always sends.
     */
    private static final String VAR_HOUSE_MODE = "houseMode";

    public HouseClient(){
        super(IHouse.class);
    }

    public Observable<List<House>> getHouses(){
        return client.getHouses();
    }

    public Observable<House> getHouse(String houseId){
        return client.getHouse(houseId);
    }

    public Observable<Response<Void>> renameHouse(String houseId, String title, String address, String city){
        return client.renameHouse(houseId, new HouseRename(title, address, city));
    }

    public Observable<HouseMode> getHouseMode(String houseId){
        return client.getHouseMode(houseId);
    }

    public Observable<UserInfo> getUserInfo(){
        return client.getUserInfo();
    }

    public Observable<Object> setHouseMode(String houseId, VariableValue mode){
        return client.setHouseMode(houseId, VAR_HOUSE_MODE, mode);
    }

    /**
     * Goes through the same client.setHouseMode call with a caller-chosen variable name. For
     * example, setVariableValue(id, "houseMode", v) sends the same request as setHouseMode(id, v).
     */
    public Observable<Object> setVariableValue(String houseId, String var, VariableValue modeValue){
        return client.setHouseMode(houseId, var, modeValue);
    }
    public Observable<Response<Void>> removeHouse(String houseId){
        return client.removeHouse(houseId);
    }
    public Observable<Response<Void>> removeController(String controllerId){
        return client.removeController(controllerId);
    }

    public Observable<Response<Void>> rebootController(String controllerId){
        return client.rebootController(controllerId);
    }

    public Observable<Response<Void>> resetController(String controllerId){
        return client.resetController(controllerId);
    }
    public Observable<Response<Void>> renameController(String controllerId, ControllerRename controllerRename){
        return client.renameController(controllerId, controllerRename);
    }
    /**
     * Wraps the four fields in a HouseCreate body and returns the server's reply as a raw JSON
     * object.
     */
    public Observable<JsonObject> addHouse(String name, String address, String type, String desc){

        return client.addHouse(new HouseCreate(name, address, type, desc));

    }

    /**
     * Sends the whole Variable object and emits the Variable the server returns.
     */
    public Observable<Variable> setGuardMode(String houseId, Variable variable){
        return client.setGuardMode(houseId, variable);
    }
    public Observable<List<GuardDevice>> getGuardDevices(final String homeId) {
        return client.getGuardDevices(homeId);
    }

    public Observable<Response<Void>> cancelGuardProcess(final String homeId) {
        return client.cancelGuardProcess(homeId);
    }
}
