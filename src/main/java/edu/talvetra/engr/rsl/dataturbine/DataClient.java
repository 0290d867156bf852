/*
 * Pulls data from a DataTurbine server through one Sink and passes each non-empty fetched
 * ChannelMap to registered observers. Callers add channels with addSinkChannel, then call connect,
 * then subscribe, then run the object on its own thread. run polls until disconnect or a fetch
 * error clears the run flag. The run flag and the sink calls are guarded by the object's own
 * monitor, so observers are notified on the polling thread while that monitor is held.
 */
package edu.talvetra.engr.rsl.dataturbine;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Sink;

import java.util.Observable;

public class DataClient extends Observable implements Runnable
{
    private String m_hostIP;
    private String m_hostPort;
    private String m_sinkName;
    private ChannelMap m_ChannelMapTelem;
    private Sink m_Sink;
    private boolean m_run;

    /**
     * Leaves host, port and sink name null, so the setters must be called before connect.
     */
    public DataClient()
    {
        m_ChannelMapTelem = new ChannelMap();
        m_Sink = new Sink();
        m_run = false;
    }

    public DataClient(String ip, String port, String sinkName)
    {
        m_hostIP = ip;
        m_hostPort = port;
        m_sinkName = sinkName;
        m_ChannelMapTelem = new ChannelMap();
        m_Sink = new Sink();
        m_run = false;
    }

    public String getHostIP()
    {
        return m_hostIP;
    }

    public String getHostPort()
    {
        return m_hostPort;
    }

    public String getSinkName()
    {
        return m_sinkName;
    }

    public void setHostIP(String ip)
    {
        m_hostIP = ip;
    }

    public void setHostPort(String port)
    {
        m_hostPort = port;
    }

    public void setSinkName(String sinkName)
    {
        m_sinkName = sinkName;
    }

    /**
     * Returns the channel's index in the subscription map, or -1 when Add throws. The map reaches
     * the server only through subscribe, so channels added afterwards need another subscribe.
     */
    public int addSinkChannel(String v_channelName)
    {
		int index = -1;
		
		try
        {
			index = m_ChannelMapTelem.Add(v_channelName);
		}
		catch (SAPIException sapie)
        {
			sapie.printStackTrace();
		}
		catch (NullPointerException npe)
        {
			npe.printStackTrace();
		}
        catch (IllegalArgumentException iae)
        {
            iae.printStackTrace();
        }
		
		return index;
	}

    public boolean connect()
    {
        try
        {
            // Host and port are joined as host:port, so localhost and 3333 give localhost:3333.
            m_Sink.OpenRBNBConnection(m_hostIP+":"+m_hostPort, m_sinkName);
            
            synchronized(this)
            {
                m_run = true;
            }

            return true;
        }
        catch (SAPIException sapie)
        {
            sapie.printStackTrace();
        }

        return false;
    }

    public void disconnect()
    {
        // Clearing the flag first makes the polling loop leave on its next pass. The sink is
        // closed here without waiting for that loop, which closes it again when it ends.
        synchronized(this)
        {
            m_run = false;
        }

        m_Sink.CloseRBNBConnection();
    }

    public void subscribe()
    {
        try
        {
            synchronized (this)
            {
                m_Sink.Subscribe(m_ChannelMapTelem);
            }
        }
        catch (SAPIException sapi)
        {
            sapi.printStackTrace();
        }
    }

    public void run()
    {
        while(true)
        {
            synchronized(this)
            {
                if (!m_run)
                {
                    break;
                }

                try
                {
                    // Fetch waits at most 1 ms, so the monitor is released quickly. An empty map
                    // is the normal result when nothing has arrived.
                    ChannelMap v_map = m_Sink.Fetch(1);
                    
                    if (v_map.NumberOfChannels() > 0)
                    {
                        setChanged();
                        notifyObservers(v_map);
                    }
                }
                catch (SAPIException sapie)
                {
                    // A failed fetch clears the run flag through disconnect, so the loop ends on
                    // its next pass.
                    disconnect();
                    sapie.printStackTrace();
                }
                catch (IllegalStateException ise)
                {
                    disconnect();
                    ise.printStackTrace();
                }
            }
            
            try
            {
                // Sleeping outside the synchronized block gives disconnect and subscribe a chance
                // to take the monitor between fetches.
                Thread.sleep(10);
            }
            catch (InterruptedException ie) { }
        }

        m_Sink.CloseRBNBConnection();
    }
}
