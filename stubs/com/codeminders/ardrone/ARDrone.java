/*
 * Stand-in for the AR.Drone and its driver: no drone and no network. Each command prints one line
 * saying what the drone was told. Whatever plays the drone's side (an example or a test) hands
 * frames and nav data to the listeners with videoFrameReceived and navDataReceived.
 */
package com.codeminders.ardrone;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ARDrone
{
    public enum VideoChannel { HORIZONTAL_ONLY, VERTICAL_ONLY, VERTICAL_IN_HORIZONTAL, HORIZONTAL_IN_VERTICAL, NEXT }

    private final List<DroneVideoListener> m_imageListeners = new CopyOnWriteArrayList<DroneVideoListener>();
    private final List<NavDataListener> m_navDataListeners = new CopyOnWriteArrayList<NavDataListener>();

    void say(String v_what)
    {
        System.out.println("ARDrone: " + v_what);
    }

    public void connect() throws IOException { say("connect"); }

    public void disconnect() throws IOException { say("disconnect"); }

    public void clearEmergencySignal() throws IOException { say("clear emergency signal"); }

    /**
     * In this stub it only prints and returns at once without ever throwing, while the real driver
     * waits for the drone to be ready and throws an IOException when the timeout passes.
     */
    public void waitForReady(long v_timeout) throws IOException { say("wait for ready " + v_timeout + " ms"); }

    public void trim() throws IOException { say("trim"); }

    public void takeOff() throws IOException { say("take off"); }

    public void hover() throws IOException { say("hover"); }

    public void move(float v_leftRight, float v_frontBack, float v_vertical, float v_angular) throws IOException
    {
        say("move " + v_leftRight + " " + v_frontBack + " " + v_vertical + " " + v_angular);
    }

    public void land() throws IOException { say("land"); }

    public void selectVideoChannel(VideoChannel v_channel) throws IOException { say("video channel " + v_channel); }

    public void addImageListener(DroneVideoListener v_listener)
    {
        m_imageListeners.add(v_listener);
    }

    public void addNavDataListener(NavDataListener v_listener)
    {
        m_navDataListeners.add(v_listener);
    }

    public void videoFrameReceived(int v_startX, int v_startY, int v_w, int v_h, int[] v_rgb, int v_offset, int v_scansize)
    {
        for (DroneVideoListener v_listener : m_imageListeners)
        {
            v_listener.frameReceived(v_startX, v_startY, v_w, v_h, v_rgb, v_offset, v_scansize);
        }
    }

    public void navDataReceived(NavData v_navData)
    {
        for (NavDataListener v_listener : m_navDataListeners)
        {
            v_listener.navDataReceived(v_navData);
        }
    }
}
