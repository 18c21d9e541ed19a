/*
 * Thin wrapper that returns the IPlatformVersion service's Observable of the platform version,
 * with no scheduling or mapping applied.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.PlatformVersion;

public class PlatformVersionClient extends AbstractClient<IPlatformVersion> {

    public PlatformVersionClient() {
        super(IPlatformVersion.class);
    }

    public Observable<PlatformVersion> getPlatformVersion() {
        return client.getPlatformVersion();
    }
}
