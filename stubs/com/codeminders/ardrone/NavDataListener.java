/*
 * Stand-in for the drone driver's nav-data listener.
 */
package com.codeminders.ardrone;

public interface NavDataListener
{
    void navDataReceived(NavData v_navData);
}
