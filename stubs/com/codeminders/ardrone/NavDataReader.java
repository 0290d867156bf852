/*
 * Stand-in for the drone driver's nav-data reader: once ready(), it receives nav-data packets as
 * UDP datagrams on the loopback address, port from the system property ardrone.navport (5554 by
 * default), and hands each packet's bytes to packetReceived, which a subclass overrides.
 */
package com.codeminders.ardrone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class NavDataReader implements DroneStatusChangeListener
{
    protected final ARDrone m_drone;

    public NavDataReader(ARDrone v_drone)
    {
        m_drone = v_drone;
    }

    public void ready()
    {
        final DatagramSocket v_socket;
        try
        {
            v_socket = new DatagramSocket(Integer.getInteger("ardrone.navport", 5554), InetAddress.getLoopbackAddress());
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return;
        }
        Thread v_thread = new Thread(new Runnable() {
            public void run() {
                DatagramPacket v_packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    while (true) {
                        v_socket.receive(v_packet);
                        ArrayList<Byte> v_bytes = new ArrayList<Byte>();
                        for (int i = 0; i < v_packet.getLength(); i++) {
                            v_bytes.add(v_packet.getData()[i]);
                        }
                        packetReceived(v_bytes);
                    }
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        });
        v_thread.setDaemon(true);
        v_thread.start();
    }

    protected void packetReceived(ArrayList<Byte> v_packet)
    {
    }
}
