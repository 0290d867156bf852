/*
 * Connects one drone to a DataTurbine server and relays data between them. The constructors build
 * the drone's nav-data reader and command sender. open() then connects the drone, fills the
 * channel maps and opens the Source, plus a Sink when a command channel name is set, and sets
 * isRunning only after that. Each nav-data packet reaches update(), which flushes its bytes to the
 * telemetry channel and logs them as hex. run() is meant for its own thread: it polls the Sink
 * while isRunning is true and the node is not telemetry-only, and for each non-empty fetched
 * message it runs the command sender and logs the bytes. The name setters take effect only if
 * called before open(), since updateChannelMap() and openServerConnection() read the fields there.
 */
package edu.talvetra.engr.rsl.node;

import com.codeminders.ardrone.ARDrone;
import com.codeminders.ardrone.CommandQueue;
import com.codeminders.ardrone.CommandSender;
import com.codeminders.ardrone.DroneStatusChangeListener;
import com.codeminders.ardrone.NavDataReader;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Bridges one ARDrone to DataTurbine: drone telemetry goes out through a Source on the telemetry
 * channel, and run() polls a Sink on the command channel, when there is one, for as long as
 * isRunning stays true and fetching works.
 */
public class RemoteSensorController implements Runnable
{
	private static Logger logger = Logger.getLogger(RemoteSensorController.class);
	
	// Communication Driver and Command Sender
	protected volatile boolean isRunning = false;
	/**
	 * Set only by openServerConnection(), from whether the command channel name is empty. The
	 * initial true keeps run() and closeServerConnection() away from a Sink that was never opened.
	 */
	protected boolean m_isOnlyTelemFeed = true;
	protected NavDataReader m_navDataReader;
	protected CommandSender m_commandSender;
	protected CommandQueue m_commandQueue;
	protected ARDrone m_drone;
	protected DroneStatusChangeListener m_listener;
	
	// DataTurbine Driver
	protected Source m_source = new Source();
	protected Sink m_sink = new Sink();
	protected ChannelMap m_sourceMap = new ChannelMap();
	protected ChannelMap m_sinkMap = new ChannelMap();
	
	// Host Information
	protected String m_DTHost = "localhost:3333";		//DataTurbine Interface
	protected String m_sourceName = "RemoteNode";		//This sensors Name
	protected String m_channelNameTelem = "data";		// Channel Name
	protected String m_channelNameCommand = "*/command";// Channel Name
	
	public RemoteSensorController(ARDrone drone){
		
		m_drone = drone;
		
		createDriver();
		m_listener.ready();
	}
	
	public RemoteSensorController(String dtHost, String sensorName, String channelNameTelem, ARDrone drone){
		//Default Controller Configuration Instance
		
		m_drone = drone;
		
		// createDriver() reads only m_drone, so assigning the connection settings after it does
		// not change what it builds.
		createDriver();
		m_listener.ready();
		
		m_DTHost = dtHost;
		m_sourceName = sensorName;
		m_channelNameTelem = channelNameTelem;
	}
	
	public RemoteSensorController(String dtHost, String sensorName, String channelNameTelem, String channelNameCommand, ARDrone drone)
	{
		
		m_drone = drone;
		
		createDriver();
		m_listener.ready();
				
		m_DTHost=dtHost;
		m_sourceName=sensorName;
		m_channelNameTelem=channelNameTelem;
		m_channelNameCommand=channelNameCommand;	
	}
	
	/**
	 * Makes the drone's nav-data reader, which hands each packet to update() and starts as
	 * m_listener, and the command sender.
	 */
	private void createDriver(){
		
		// The anonymous subclass routes each received packet to update() with the reader itself as
		// observer, which satisfies update()'s instanceof check.
		m_navDataReader = new NavDataReader(m_drone){
			protected void packetReceived(ArrayList<Byte> v_packet){
				update(this, v_packet);
			}
		};
		m_listener = m_navDataReader;
		m_commandQueue = new CommandQueue();
		m_commandSender = new CommandSender(m_commandQueue, m_drone);
	}
	
	public void open() throws SAPIException, IOException{
		
		m_drone.connect();
		
		// This must come before openServerConnection(), which registers m_sourceMap and subscribes
		// m_sinkMap. It also works only while isRunning is false, so isRunning is set last.
		updateChannelMap();
		
		openServerConnection();
		
		isRunning = true;
		
	}
	
	public void close() throws SAPIException, IOException{
		
		m_drone.disconnect();
		
		closeServerConnection();
		
		isRunning = false;
		
	}
	
	public void updateChannelMap()
	{
		if(!isRunning)
		{
			// Clearing restarts the source map on each open, so the telemetry channel added next
			// gets index 0, which update() writes to.
			m_sourceMap.Clear();
			
			try {
				
				m_sourceMap.Add(m_channelNameTelem);
				m_sourceMap.PutTimeAuto("timeofday"); 
				
				// An empty command name means telemetry only, so no Sink channel is requested.
				if(!m_channelNameCommand.equals(""))
				{
					m_sinkMap.Add(m_channelNameCommand);
				}
			} catch (SAPIException e) {
			}
		}
	}
	
	public void closeServerConnection()
	{		
		// Clearing isRunning first lets run() leave its loop, and a Fetch that fails on the closed
		// Sink is then not logged as an error.
		isRunning = false;
		
		m_source.CloseRBNBConnection();
		
		if (!m_isOnlyTelemFeed) m_sink.CloseRBNBConnection();
	}
	
	public void openServerConnection() throws SAPIException
	{			
		m_source.OpenRBNBConnection(m_DTHost, m_sourceName);
		
		m_source.Register(m_sourceMap);
		
		// This is decided at open time from the current command name; run() and
		// closeServerConnection() read it afterwards.
		m_isOnlyTelemFeed = m_channelNameCommand.equals("");
		
		if(!m_channelNameCommand.equals("")){
		
			// The Sink's client name is the node name plus "_commands", e.g. RemoteNode_commands,
			// so it differs from the Source's.
			m_sink.OpenRBNBConnection(m_DTHost, m_sourceName + "_commands");
		
			m_sink.Subscribe(m_sinkMap);
		
		}
	}
	
	public String getDTHost()
	{
		return m_DTHost;
	}

	public String getName()
	{
		return m_sourceName;
	}

	public String getChannelNameTelem() {
		return m_channelNameTelem;
	}
	
	public String getChannelNameCommand() {
		return m_channelNameCommand;
	}

	public boolean isOnlyTelemFeed()
	{
		return m_isOnlyTelemFeed;
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	public void setDTHost(String host) {
		m_DTHost = host;
	}
	
	
	public void setName(String name) {
		m_sourceName = name;
	}
	
	public void setChannelNameTelem(String channelNameTelem) {
		m_channelNameTelem = channelNameTelem;
	}
	
	public void setChannelNameCommand(String channelNameCommand) {
		m_channelNameCommand = channelNameCommand;
	}  
	
	public void update(DroneStatusChangeListener obs, Object obj){
		//Add Source Connectivity
		if(obs instanceof NavDataReader){
		
			String string = "";
			
			try {
			
				// Copies the boxed packet bytes into an array and builds a spaced upper-case hex
				// line for the log; the & 0xFF keeps negative bytes positive, so bytes 0x0A and
				// 0xFF give "A FF ".
				byte[] commMessage = new byte[((ArrayList<Byte>) obj).size()];
				
				for (int idx = 0; idx < commMessage.length; idx++){
					commMessage[idx] = ((ArrayList<Byte>) obj).get(idx);
					string = string + Integer.toHexString(commMessage[idx] & 0xFF).toUpperCase() + " ";
				}
				
	            if(commMessage != null)
	            {
	                // Each packet gets its own automatic timestamp and is flushed at once as one
	                // frame on channel index 0.
	                m_sourceMap.PutTimeAuto("timeofday");
	                m_sourceMap.PutDataAsByteArray(0, commMessage);
	                m_source.Flush(m_sourceMap);
	                logger.info(string);
	            }
			
			} catch (SAPIException e) {
				
			}
		}
	}

	public void run(){
		
		// A telemetry-only node has no Sink to poll.
		while(isRunning && !m_isOnlyTelemFeed)
		{
			try
            {
				//Command Receiving Thread from SINK
                ChannelMap resultMap = m_sink.Fetch(10, m_sinkMap);
                String string = "";
                if (resultMap.NumberOfChannels() > 0)
                {
                    for (int i = 0; i < resultMap.NumberOfChannels(); ++i)
                    {
                        // retrieve the next serial message from the back end.
                        byte[] message = resultMap.GetDataAsByteArray(i)[0];

                        // send message if it is valid.
                        if (message.length > 0)
                        {
                        	//Run the command sender
                        	m_commandSender.run();
                        	
                            string = "";

                            for (int j = 0; j < message.length; j++)
                            {
                                // Lower-case hex without zero padding, so byte 0x05 logs as "5 ".
                                string += Integer.toHexString(message[j] & 0xFF);
                                string += " ";
                            }

                            logger.info("Received message (" + resultMap.GetName(i) + "): '" + string + "'");
                        }
                    }
                }
                Thread.sleep(10);
            }
			catch (InterruptedException e){}
			catch (SAPIException e) {
				// The Sink is lost; CLOSE and CONNECT start polling again.
				if (isRunning) logger.error("Cannot fetch commands: " + e.getMessage());
				return;
			}
			
		}
	}
}
