/*
 * Stand-in for DataTurbine's ChannelMap (no registry serves DataTurbine): named channels, each
 * holding the points put on it, with one time stamp per point.
 */
package com.rbnb.sapi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChannelMap
{
    ArrayList<String> m_names = new ArrayList<String>();
    private ArrayList<ArrayList<byte[]>> m_points = new ArrayList<ArrayList<byte[]>>();
    private ArrayList<ArrayList<Double>> m_times = new ArrayList<ArrayList<Double>>();
    private boolean m_timeOfDay = false;

    /**
     * Returns the channel's index; a name already held returns its index again.
     */
    public int Add(String v_name) throws SAPIException
    {
        if (!m_names.contains(v_name))
        {
            m_names.add(v_name);
            m_points.add(new ArrayList<byte[]>());
            m_times.add(new ArrayList<Double>());
        }
        return m_names.indexOf(v_name);
    }

    public void Clear()
    {
        m_names.clear();
        m_points.clear();
        m_times.clear();
    }

    /**
     * "timeofday" stamps each later put with the wall-clock time in seconds.
     */
    public void PutTimeAuto(String v_mode)
    {
        // Any mode other than "timeofday" stamps points with 0.0 in this stub, while DataTurbine's
        // other modes, such as "next", give times of their own.
        m_timeOfDay = "timeofday".equals(v_mode);
    }

    public void PutDataAsByteArray(int v_index, byte[] v_data) throws SAPIException
    {
        if (v_index < 0 || v_index >= m_names.size())
        {
            throw new SAPIException("No channel at index " + v_index);
        }
        put(v_index, v_data, m_timeOfDay ? System.currentTimeMillis() / 1000.0 : 0.0);
    }

    void put(int v_index, byte[] v_data, double v_time)
    {
        m_points.get(v_index).add(v_data);
        m_times.get(v_index).add(v_time);
    }

    /**
     * Appends the points of channel v_index of v_map to this map's channel v_name.
     */
    void append(String v_name, ChannelMap v_map, int v_index) throws SAPIException
    {
        int v_own = Add(v_name);
        for (int i = 0; i < v_map.m_points.get(v_index).size(); i++)
        {
            put(v_own, v_map.m_points.get(v_index).get(i), v_map.m_times.get(v_index).get(i));
        }
    }

    /**
     * Drops the points put so far; the channels stay.
     */
    void clearData()
    {
        for (int i = 0; i < m_names.size(); i++)
        {
            m_points.get(i).clear();
            m_times.get(i).clear();
        }
    }

    public int NumberOfChannels()
    {
        return m_names.size();
    }

    public String GetName(int v_index)
    {
        return m_names.get(v_index);
    }

    /**
     * The channel's points joined in order, or null for an index this map doesn't hold.
     */
    public byte[] GetData(int v_index)
    {
        if (v_index < 0 || v_index >= m_names.size())
        {
            return null;
        }
        ByteArrayOutputStream v_data = new ByteArrayOutputStream();
        for (byte[] v_point : m_points.get(v_index))
        {
            v_data.write(v_point, 0, v_point.length);
        }
        return v_data.toByteArray();
    }

    public double[] GetTimes(int v_index)
    {
        if (v_index < 0 || v_index >= m_names.size())
        {
            return null;
        }
        double[] v_times = new double[m_times.get(v_index).size()];
        for (int i = 0; i < v_times.length; i++)
        {
            v_times[i] = m_times.get(v_index).get(i);
        }
        return v_times;
    }

    public byte[][] GetDataAsByteArray(int v_index)
    {
        return m_points.get(v_index).toArray(new byte[0][]);
    }

    void write(DataOutputStream v_out) throws IOException
    {
        v_out.writeInt(m_names.size());
        for (int i = 0; i < m_names.size(); i++)
        {
            v_out.writeUTF(m_names.get(i));
            v_out.writeInt(m_points.get(i).size());
            for (int j = 0; j < m_points.get(i).size(); j++)
            {
                v_out.writeDouble(m_times.get(i).get(j));
                v_out.writeInt(m_points.get(i).get(j).length);
                v_out.write(m_points.get(i).get(j));
            }
        }
        v_out.flush();
    }

    static ChannelMap read(DataInputStream v_in) throws IOException, SAPIException
    {
        ChannelMap v_map = new ChannelMap();
        for (int i = v_in.readInt(); i > 0; i--)
        {
            int v_index = v_map.Add(v_in.readUTF());
            for (int j = v_in.readInt(); j > 0; j--)
            {
                double v_time = v_in.readDouble();
                byte[] v_data = new byte[v_in.readInt()];
                v_in.readFully(v_data);
                v_map.put(v_index, v_data, v_time);
            }
        }
        return v_map;
    }
}
