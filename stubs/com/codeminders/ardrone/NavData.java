/*
 * Stand-in for the drone driver's nav data: only the yaw.
 */
package com.codeminders.ardrone;

public class NavData
{
    private final float m_yaw;

    public NavData(float v_yaw)
    {
        m_yaw = v_yaw;
    }

    public float getYaw()
    {
        return m_yaw;
    }
}
