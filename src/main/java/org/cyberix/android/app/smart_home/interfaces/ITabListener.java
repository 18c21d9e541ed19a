/*
 * Receives tab changes by position, a toolbar title as an int, and a request to disable the
 * navigation drawer.
 */
package org.cyberix.android.app.smart_home.interfaces;

public interface ITabListener {
  void onDisableNavDrawer();

  void onTabChanged(int tabPosition);

  void onToolBarTitle(int title);
}
