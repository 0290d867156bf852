/*
 * Stand-in for a DataTurbine server (no registry serves DataTurbine): holds the channels and the
 * data waiting for each Sink in memory and serves Source and Sink over TCP.
 * Run: java com.rbnb.sapi.Server [port], port 3333 by default.
 */
package com.rbnb.sapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Keeps no ring buffer, unlike a real DataTurbine server. Each connection holds only a pending
 * ChannelMap: publish fills it, fetch empties it, and a new Subscribe throws it away. Data flushed
 * before a sink subscribes, or data already fetched, can never be requested again.
 */
public class Server
{
    private final ArrayList<Connection> m_connections = new ArrayList<Connection>();
    private final TreeSet<String> m_channels = new TreeSet<String>();

    public static void main(String[] args) throws IOException
    {
        int v_port = start(args.length > 0 ? Integer.parseInt(args[0]) : 3333);
        System.out.println("DataTurbine stand-in server listening on port " + v_port);
    }

    /**
     * Listens on v_port (0 takes a free one) on a thread of its own and returns the port.
     */
    public static int start(int v_port) throws IOException
    {
        final ServerSocket v_serverSocket = new ServerSocket(v_port);
        final Server v_server = new Server();
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        new Thread(v_server.new Connection(v_serverSocket.accept())).start();
                    }
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }).start();
        return v_serverSocket.getLocalPort();
    }

    static boolean matches(String v_pattern, String v_channel)
    {
        int v_slash = v_channel.indexOf('/');
        return v_pattern.equals(v_channel) || (v_pattern.startsWith("*/") && v_slash >= 0
                && v_channel.substring(v_slash).equals(v_pattern.substring(1)));
    }

    private class Connection implements Runnable
    {
        private Socket m_socket;
        private String m_name;
        private ChannelMap m_subscription = new ChannelMap();
        private ChannelMap m_pending = new ChannelMap();

        Connection(Socket v_socket)
        {
            m_socket = v_socket;
        }

        public void run()
        {
            try
            {
                DataInputStream v_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
                DataOutputStream v_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
                m_name = v_in.readUTF();
                synchronized (m_connections)
                {
                    m_connections.add(this);
                }
                while (true)
                {
                    char v_operation = (char) v_in.readByte();
                    long v_number = v_in.readLong();
                    ChannelMap v_map = ChannelMap.read(v_in);
                    ChannelMap v_reply = new ChannelMap();
                    synchronized (m_connections)
                    {
                        if (v_operation == 'R') register(v_map);
                        else if (v_operation == 'P') publish(v_map);
                        else if (v_operation == 'S') subscribe(v_map);
                        else if (v_operation == 'F') v_reply = fetch(v_number);
                    }
                    v_reply.write(v_out);
                }
            }
            catch (IOException | SAPIException | InterruptedException e) { }
            finally
            {
                synchronized (m_connections)
                {
                    m_connections.remove(this);
                }
                try
                {
                    m_socket.close();
                }
                catch (IOException ioe) { }
            }
        }

        private void register(ChannelMap v_map)
        {
            for (String v_channel : v_map.m_names)
            {
                if (m_channels.add(m_name + "/" + v_channel))
                {
                    System.out.println("Created channel " + m_name + "/" + v_channel);
                }
            }
        }

        /**
         * Queues each channel's points for every connection subscribed to "<name>/<channel>".
         */
        private void publish(ChannelMap v_map) throws SAPIException
        {
            for (int i = 0; i < v_map.NumberOfChannels(); i++)
            {
                String v_channel = m_name + "/" + v_map.GetName(i);
                if (v_map.GetDataAsByteArray(i).length == 0)
                {
                    continue;
                }
                for (Connection v_connection : m_connections)
                {
                    for (String v_pattern : v_connection.m_subscription.m_names)
                    {
                        if (matches(v_pattern, v_channel))
                        {
                            v_connection.m_pending.append(v_channel, v_map, i);
                            break;
                        }
                    }
                }
            }
            m_connections.notifyAll();
        }

        private void subscribe(ChannelMap v_map)
        {
            m_subscription = v_map;
            m_pending = new ChannelMap();
        }

        /**
         * Waits up to v_timeout ms for queued data, then hands it over in subscription order.
         */
        private ChannelMap fetch(long v_timeout) throws SAPIException, InterruptedException
        {
            long v_end = System.currentTimeMillis() + v_timeout;
            while (m_pending.NumberOfChannels() == 0 && System.currentTimeMillis() < v_end)
            {
                m_connections.wait(Math.max(1, v_end - System.currentTimeMillis()));
            }
            ChannelMap v_reply = new ChannelMap();
            for (String v_pattern : m_subscription.m_names)
            {
                for (int i = 0; i < m_pending.NumberOfChannels(); i++)
                {
                    String v_channel = m_pending.GetName(i);
                    if (matches(v_pattern, v_channel) && !v_reply.m_names.contains(v_channel))
                    {
                        v_reply.append(v_channel, m_pending, i);
                    }
                }
            }
            m_pending = new ChannelMap();
            return v_reply;
        }
    }
}
