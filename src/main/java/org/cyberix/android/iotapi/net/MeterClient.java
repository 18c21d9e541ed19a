/*
 * Wraps the IMeter service for meters, addresses, meter history, input kinds and meter
 * configuration. Every method except getAllMeters returns the service Observable unchanged.
 * getAllMeters post-processes each reply by filling in default weights and then sorting each
 * flat's meters.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.android.iotapi.entity.device.DeviceConfig;
import org.cyberix.android.iotapi.entity.device.Flat;
import org.cyberix.android.iotapi.entity.device.Meter;
import org.cyberix.android.iotapi.entity.device.MeterHistory;
import org.cyberix.android.iotapi.entity.house.AddressAddBody;
import org.cyberix.android.iotapi.entity.house.AddressMetaInf;
import org.cyberix.android.iotapi.entity.house.EmptyRequest;

import retrofit2.Response;

public class MeterClient extends AbstractClient<IMeter> {

    public MeterClient() {
        super(IMeter.class);
    }

    public Observable<List<Flat>> getAllMeters() {
        return client.getAllMeters()
                .map(flats -> {
                    // The copy is shallow: the Flat and Meter objects are the same ones the
                    // service produced, so weights are set and lists are sorted on those objects.
                    List<Flat> newFlats = new ArrayList<>(flats);
                    for (Flat flat : newFlats) {
                        for (Meter meter : flat.meters) {
                            // Only a zero weight gets a default. HeatEnergyQImpulse and
                            // HeatEnergyG become 100, and ElectricEnergy becomes 101. For example,
                            // an ElectricEnergy meter with weight 0 becomes 101, a water meter
                            // stays at 0, and a heat meter with weight 5 stays at 5.
                            if (meter.getWeight() == 0) {
                                if ("HeatEnergyQImpulse".equals(meter.getType()) || "HeatEnergyG".equals(meter.getType())) {
                                    meter.setWeight(100);
                                }
                                if ("ElectricEnergy".equals(meter.getType())) {
                                    meter.setWeight(101);
                                }
                            }
                        }
                    }
                    for (Flat flat : newFlats) {
                        // Sorts each flat's meter list in place by Meter's natural order, after
                        // all defaults have been assigned.
                        Collections.sort(flat.meters);
                    }
                    return newFlats;
                });
    }

    public Observable<List<AddressMetaInf>> getAddresses() {
        return client.getAddresses();
    }

    /**
     * Passes through unchanged. from/to, detail and delta are sent as given, so the caller is
     * responsible for the range.
     */
    public Observable<List<MeterHistory>> getHistoryByAddress(String address, String apartment, long from, long to, String group, int detail, String mode, int delta) {
        return client.getHistoryByAddress(address, apartment, from, to, group, detail, mode, delta);
    }

    public Observable<Response<Void>> addAddress(String description, String accountId) {
        // Packs description and accountId into an AddressAddBody; only the status comes back.
        return client.addAddress(new AddressAddBody(description, accountId));
    }

    public Observable<Response<Void>> deleteAddress(String addressId) {
        // Sends the shared EmptyRequest.INSTANCE as the body, alongside the addressId.
        return client.deleteAddress(addressId, EmptyRequest.INSTANCE);
    }

    public Observable<JsonElement> getInputKinds() {
        return client.getInputKinds();
    }

    public Observable<Response<Void>> setupMeterConfigs(String controllerId, String nodeId, List<DeviceConfig> meterConfig) {
        return client.setupMeterConfigs(controllerId, nodeId, meterConfig);
    }
}
