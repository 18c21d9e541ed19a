/*
 * Checks that the API library's resource ids agree with the app's merged resources, and that a
 * Device parsed from JSON maps its property kind to matching icons and titles. The first test
 * walks every nested class of the library's R by reflection and compares each field name with the
 * type and entry name that the app resolves for its value.
 */
package org.cyberix.android.app.smart_home;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.google.gson.Gson;

import java.lang.reflect.Field;

import org.cyberix.android.iotapi.entity.device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The API client's fixed resource ids name the app's own resources. */
@RunWith(RobolectricTestRunner.class)
public class IotapiResourcesTest {

    @Test
    public void everyIotapiIdResolvesToTheResourceOfItsName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : org.cyberix.android.iotapi.R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // The fields are static, so they are read with a null receiver. The expected
                // type/name string puts the failing resource in the assertion message.
                int id = f.getInt(null);
                assertEquals(type.getSimpleName() + "/" + f.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void deviceReadsItsKindsTitlesAndIcons() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // One online device with a single GAS property on channel 1 is enough for getKind and the
        // icon and title lookups.
        Device gas = new Gson().fromJson("{\"status\":\"ONLINE\",\"channels\":{\"1\":{\"deviceProperties\":"
                + "[{\"id\":\"p1\",\"kind\":\"GAS\",\"value\":\"true\"}]}}}", Device.class);
        assertEquals("GAS", gas.getKind());
        assertEquals("gas_warning", res.getResourceEntryName(gas.getWarningIcon()));
        assertEquals("gas_offline", res.getResourceEntryName(gas.getOfflineIcon()));
        assertEquals("Warning gas", res.getString(gas.getWarningTitle()));
        assertEquals("Regular gas", res.getString(gas.getRegularTitle()));
    }
}
