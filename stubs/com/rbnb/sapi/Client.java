/*
 * Stand-in for DataTurbine's client connection (no registry serves DataTurbine): Source and Sink
 * talk over TCP to the stand-in Server at "host:port". Each call sends an operation, a number
 * and a ChannelMap, and reads back a ChannelMap.
 */
package com.rbnb.sapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Unlike DataTurbine's client, it connects by plain TCP only to the Server in this package,
 * sending its name once and then, for each call, an operation byte, a long and a ChannelMap, and
 * reading one ChannelMap back.
 */
abstract class Client
{
    private volatile Socket m_socket;
    private DataInputStream m_in;
    private DataOutputStream m_out;

    public void OpenRBNBConnection(String v_address, String v_name) throws SAPIException
    {
        CloseRBNBConnection();
        try
        {
            int v_colon = v_address.lastIndexOf(':');
            Socket v_socket = new Socket(v_address.substring(0, v_colon),
                                         Integer.parseInt(v_address.substring(v_colon + 1)));
            m_in = new DataInputStream(new BufferedInputStream(v_socket.getInputStream()));
            m_out = new DataOutputStream(new BufferedOutputStream(v_socket.getOutputStream()));
            m_out.writeUTF(v_name);
            m_out.flush();
            m_socket = v_socket;
        }
        catch (IOException | RuntimeException e)
        {
            throw new SAPIException("Cannot open " + v_address + ": " + e);
        }
    }

    public void CloseRBNBConnection()
    {
        Socket v_socket = m_socket;
        m_socket = null;
        try
        {
            if (v_socket != null) v_socket.close();
        }
        catch (IOException ioe) { }
    }

    synchronized ChannelMap call(char v_operation, long v_number, ChannelMap v_map) throws SAPIException
    {
        if (m_socket == null)
        {
            throw new SAPIException("Not connected");
        }
        try
        {
            m_out.writeByte(v_operation);
            m_out.writeLong(v_number);
            v_map.write(m_out);
            return ChannelMap.read(m_in);
        }
        catch (IOException ioe)
        {
            throw new SAPIException("Connection lost: " + ioe);
        }
    }
}
