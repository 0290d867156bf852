/*
 * Stand-in for the drone driver's command sender: run() hands what the queue holds to the drone
 * stand-in and returns.
 */
package com.codeminders.ardrone;

public class CommandSender implements Runnable
{
    private final CommandQueue m_queue;
    private final ARDrone m_drone;

    public CommandSender(CommandQueue v_queue, ARDrone v_drone)
    {
        m_queue = v_queue;
        m_drone = v_drone;
    }

    public void run()
    {
        for (String v_command = m_queue.poll(); v_command != null; v_command = m_queue.poll())
        {
            m_drone.say(v_command);
        }
    }
}
