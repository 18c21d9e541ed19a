/*
 * Sets up the app-wide Cupboard database mapping and the IoT auth source. The static block runs
 * when the class loads, before onCreate, and teaches Cupboard to store Device, DeviceSettings,
 * Camera and Camera.DvrObject fields and list fields as Gson JSON, then registers those types.
 * onCreate stores the instance behind getContext, hands an AuthPrefsIot to the IoT library and
 * installs a global RxJava error handler. The application instance and the filter storage are
 * static state shared with the rest of the app.
 */
package org.cyberix.android.app.smart_home;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import io.reactivex.plugins.RxJavaPlugins;

import nl.littlerobots.cupboard.tools.gson.GsonFieldConverter;
import nl.littlerobots.cupboard.tools.gson.GsonListFieldConverterFactory;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

import org.cyberix.android.app.smart_home.utils.UniversalStorage;
import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceSettings;
import org.cyberix.android.iotapi.net.utils.Utils;

import timber.log.Timber;

/**
 * Приложение БД Cupboard
 */
public class ApplicationSmartHome extends MultiDexApplication {

    /**
     * Stays null until onCreate runs, so getContext returns null before the application is
     * created.
     */
    private static Application application;
    private static UniversalStorage filtersStorage = new UniversalStorage();

    static {
        // Each GsonFieldConverter serializes a nested object of that type into one JSON column,
        // and the list factory does the same for list fields.
        nl.qbusict.cupboard.Cupboard cupboard = new nl.qbusict.cupboard.CupboardBuilder()
                .useAnnotations()
                .registerFieldConverter(Device.class, new GsonFieldConverter<>(new Gson(), Device.class))
                .registerFieldConverter(DeviceSettings.class, new GsonFieldConverter<>(new Gson(), DeviceSettings.class))
                .registerFieldConverter(Camera.class, new GsonFieldConverter<>(new Gson(), Camera.class))
                .registerFieldConverter(Camera.DvrObject.class, new GsonFieldConverter<>(new Gson(), Camera.DvrObject.class))
                .registerFieldConverterFactory(new GsonListFieldConverterFactory(new Gson())).build();
        // The Cupboard must be installed here before the register calls below, because cupboard()
        // returns whichever instance was set last.
        nl.qbusict.cupboard.CupboardFactory.setCupboard(cupboard);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Device.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(DeviceSettings.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Camera.class);
        nl.qbusict.cupboard.CupboardFactory.cupboard().register(Camera.DvrObject.class);
    }

    public static Context getContext() {
        return application;
    }

    public static UniversalStorage getFiltersStorage() {
        return filtersStorage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // AuthPrefsIot opens its SharedPreferences through this context, so it can only be built
        // once the application exists.
        Utils.initAuthIOT(new AuthPrefsIot(this));

        Timber.tag("ApplicationSmartHome").i("onCreate");
        // Without a handler, RxJava 2 passes undeliverable errors, such as those from already
        // disposed streams, to the thread's uncaught exception handler, which crashes the app;
        // here they are only logged.
        RxJavaPlugins.setErrorHandler(e -> {
            Timber.e("Handling some undeliverable rx exception");
            e.printStackTrace();
        });
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this log line rarely runs.
        super.onTerminate();

        Timber.tag("ApplicationSmartHome").i("onTerminate");
    }
}
