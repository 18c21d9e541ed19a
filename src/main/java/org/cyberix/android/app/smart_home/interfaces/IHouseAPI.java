/*
 * Callbacks for a House being changed or removed, each given the affected House.
 */
package org.cyberix.android.app.smart_home.interfaces;

import org.cyberix.android.iotapi.entity.house.House;

public interface IHouseAPI {
  void onHouseChanged(House house);
  void onHouseRemoved(House house);
}
