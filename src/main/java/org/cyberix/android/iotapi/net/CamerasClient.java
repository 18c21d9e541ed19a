/*
 * Thin wrapper over the ICameras service that lists, fetches, adds, updates and removes cameras
 * and requests QR codes. Each method returns the service's Observable unchanged. ICameras is not
 * one of the special cases, so these calls use AbstractClient's default client with the Bearer
 * token and refresh on 401.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.camera.GenerateQRBody;

import retrofit2.Response;

public class CamerasClient extends AbstractClient<ICameras> {

    public CamerasClient() {
        super(ICameras.class);
    }

    public Observable<List<Camera>> getCameras() {
        return client.getCameras();
    }

    /**
     * Returns a single Camera for the camera id via getCamera.
     */
    public Observable<Camera> getCamera(String cameraId) {
        return client.getCamera(cameraId);
    }

    public Observable<Camera> addCamera(Camera camera) {
        return client.addCamera(camera);
    }

    /**
     * Reads the id from the camera itself, so a null camera throws NullPointerException before any
     * request is built.
     */
    public Observable<Camera> updateCamera(Camera camera) {
        return client.updateCamera(camera.getId(), camera);
    }

    /**
     * The id comes from the passed camera, so the object must hold the id of the camera to delete.
     */
    public Observable<Response<Void>> removeCamera(Camera camera) {
        return client.removeCamera(camera.getId());
    }

    public Observable<Camera> flussonicAgentCamera(String deviceIdentifier) {
        return client.flussonicAgentCamera(deviceIdentifier);
    }

    /**
     * Packs the four strings into a GenerateQRBody. The String result is read by the scalars
     * converter, which AbstractClient registers ahead of Gson.
     */
    public Observable<String> generateQr(String auth, String login, String serverUrl, String usage) {
        return client.generateQr(new GenerateQRBody(auth, login, serverUrl, usage));
    }
}
