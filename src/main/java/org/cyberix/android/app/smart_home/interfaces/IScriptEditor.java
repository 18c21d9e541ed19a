/*
 * Contract for a script editor that supplies header, footer and condition image values as ints,
 * runs the footer action, looks up a Device by node id, and accepts edits of a Condition or
 * ScriptAction at a list position.
 */
package org.cyberix.android.app.smart_home.interfaces;

import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.script.Condition;
import org.cyberix.android.iotapi.entity.script.ScriptAction;

public interface IScriptEditor {
  int getFooterTitle();

  Device getDeviceByNodeId(String nodeId);

  void performFooter();

  void onConditionEdit(Condition condition, int position);

  void onActionEdit(ScriptAction scriptAction, int position);

  int getHeaderTitle();

  int getImageCondition();
}
