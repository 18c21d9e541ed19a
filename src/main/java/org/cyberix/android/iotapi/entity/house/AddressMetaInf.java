/*
 * Plain holder for an address record's id, address, apartment and user id.
 */
package org.cyberix.android.iotapi.entity.house;

public class AddressMetaInf {
    public String id;
    public String address;
    public String apartment;
    public String userId;
}
