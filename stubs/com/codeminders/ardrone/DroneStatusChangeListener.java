/*
 * Stand-in for the drone driver's status listener.
 */
package com.codeminders.ardrone;

public interface DroneStatusChangeListener
{
    void ready();
}
