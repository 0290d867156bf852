/*
 * Links MATLAB code to DataTurbine and to a drone driven through the ARDrone library. A DataClient
 * fetches subscribed channels on its own thread and calls update, which wraps each channel's bytes
 * in a ByteArray and runs the channel's registered Function list through MatlabBridge.feval.
 * Outgoing data goes through a Source that startController opens only when addCommandChannel was
 * called first. The drone methods wrap ARDrone calls and print any error. droneInitialize must
 * come first, since it creates the drone and registers this object for video frames and a listener
 * for navigation data.
 */
package edu.talvetra.engr.rsl.matlab;

import com.codeminders.ardrone.ARDrone;
import com.codeminders.ardrone.DroneVideoListener;
import com.codeminders.ardrone.NavData;
import com.codeminders.ardrone.NavDataListener;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Source;

import edu.talvetra.engr.rsl.dataturbine.DataClient;
import edu.talvetra.engr.rsl.dataturbine.Globals;
import edu.talvetra.engr.rsl.util.ByteArray;
import edu.talvetra.engr.rsl.util.Function;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MatlabController implements Observer, DroneVideoListener
{
    protected String                m_hostIP;
    protected String                m_hostPort;
    protected String                m_sinkName;
    protected String                m_sourceName;
    protected ARDrone               m_drone;
    protected NavData               m_navData;
    protected NavDataListener       m_navDataListener;
    protected DroneVideoListener    m_imageListener;
    private Logger log              = Logger.getLogger(this.getClass().getName());
    /**
     * Channel names in the order they were added. update pairs them by this position with the
     * entries of each fetched map.
     */
    protected Vector<String>        m_channelList;
    /**
     * Function lists keyed by the channel name passed to addSubscriberFunction.
     */
    protected HashMap<String,Function[]>
                                    m_functionMap;
    protected DataClient            m_dataClient;
    protected MatlabBridge          m_matlabBridge;
    protected Thread                m_DTThread;
    protected Source                m_source;
    /**
     * Outgoing command channels. This stays null until addCommandChannel runs, and startController
     * opens a Source only when it is set.
     */
    protected ChannelMap            m_sourceMap;
    protected boolean               m_isConnected = false;
    /**
     * Starts true only with the two-argument constructor and is cleared once a Source is
     * registered.
     */
    protected boolean               m_isReadOnly  = false;

    /**
     * Uses localhost, port 3333, sink MatlabDataSink and source MatlabController, writing them
     * both to Globals and to the DataClient.
     */
    public MatlabController()
    {
        m_channelList   = new Vector<String>();
        m_functionMap   = new HashMap<String,Function[]>();

        m_dataClient    = new DataClient();
        m_dataClient.addObserver(this);

        m_matlabBridge  = new MatlabBridge();
        m_DTThread      = new Thread(m_dataClient);

        Globals.setDTIPAddress("localhost");
        Globals.setDTPort("3333");
        Globals.setDTSinkName("MatlabDataSink");
        Globals.setDTSourceName("MatlabController");

        m_hostIP        = "localhost";
        m_hostPort      = "3333";
        m_sinkName      = "MatlabDataSink";
        m_sourceName    = "MatlabController";

        m_dataClient.setHostIP(m_hostIP);
        m_dataClient.setHostPort(m_hostPort);
        m_dataClient.setSinkName(m_sinkName);
    }
    
    /**
     * Stores the address and source name in Globals, where startController reads them to open the
     * Source.
     */
    public MatlabController(String v_hostIP, String v_hostPort, String v_sourceName)
    {
        m_channelList   = new Vector<String>();
        m_functionMap   = new HashMap<String,Function[]>();

        m_dataClient    = new DataClient(v_hostIP,v_hostPort,"MatlabDataSink");
        m_dataClient.addObserver(this);

        m_matlabBridge  = new MatlabBridge(true);
        m_DTThread      = new Thread(m_dataClient);

        Globals.setDTIPAddress(v_hostIP);
        Globals.setDTPort(v_hostPort);
        Globals.setDTSinkName("MatlabDataSink");
        Globals.setDTSourceName(v_sourceName);

        m_hostIP        = v_hostIP;
        m_hostPort      = v_hostPort;
        m_sinkName      = "MatlabDataSink";
        m_sourceName    = v_sourceName;
    }

    /**
     * Read-only form. It writes no source name to Globals, so any Source opened later uses
     * whatever name was set earlier, or null if none was.
     */
    public MatlabController(String v_hostIP, String v_hostPort)
    {
        m_isReadOnly    = true;

        m_channelList   = new Vector<String>();
        m_functionMap   = new HashMap<String,Function[]>();

        m_dataClient    = new DataClient(v_hostIP,v_hostPort,"MatlabDataSink");
        m_dataClient.addObserver(this);

        m_matlabBridge  = new MatlabBridge(true);
        m_DTThread      = new Thread(m_dataClient);

        Globals.setDTIPAddress(v_hostIP);
        Globals.setDTPort(v_hostPort);
        Globals.setDTSinkName("MatlabDataSink");
        
        m_hostIP        = v_hostIP;
        m_hostPort      = v_hostPort;
        m_sinkName      = "MatlabDataSink";
    }

    /**
     * update() hands each fetched channel to the functions added under its name, or under the
     * same index for a wildcard name. Add them before startController(), which subscribes.
     */
    public int addSubscriberFunction(String v_channelName, Function[] v_functions)
    {
        int index = m_dataClient.addSinkChannel(v_channelName);
        m_channelList.add(v_channelName);
        // A second call with the same name replaces that name's functions but appends the name to
        // the list again.
        m_functionMap.put(v_channelName, v_functions);
        
        return index;
    }

    public int addCommandChannel(String v_channelName)
    {
        int v_channelIndex = -1;

        // The first call creates the map and sets it to stamp outgoing data with the time of day.
        if (m_sourceMap == null)
        {
            m_sourceMap = new ChannelMap();
            m_sourceMap.PutTimeAuto("timeofday");
        }

        try
        {
            // Returns the new index, or -1 when Add throws. All channels should be added before
            // startController, since the map is registered there.
            v_channelIndex = m_sourceMap.Add(v_channelName);
        }
        catch (SAPIException sapie) { }

        return v_channelIndex;
    }

    /**
     * Flush needs the Source opened in startController. A SAPIException is ignored without any
     * message.
     */
    public void sendData(int v_channelIndex, byte[] v_data)
    {
        if (m_sourceMap != null)
        {
            try
            {
                m_sourceMap.PutDataAsByteArray(v_channelIndex, v_data);
                m_source.Flush(m_sourceMap);
            }
            catch (SAPIException sapie) { }
        }
    }

    public void startController()
    {
        if (!m_isConnected)
        {
            // A Thread cannot be started twice, so a new one wraps the same DataClient after a
            // stop, once the old one has ended and closed its sink.
            if (m_DTThread.getState() != Thread.State.NEW)
            {
                try { m_DTThread.join(); } catch (InterruptedException ie) { }
                m_DTThread = new Thread(m_dataClient);
            }

            // If connect fails, the run flag stays false, so the thread started below ends at once
            // while m_isConnected is still set.
            m_dataClient.connect();
            m_dataClient.subscribe();
            m_DTThread.start();
            m_isConnected = true;

            if (m_sourceMap != null)
            {
                m_source = new Source();

                try
                {
                    // The Source address and name come from Globals, not from this object's
                    // fields, so setHostIP and the other setters change neither connection.
                    m_source.OpenRBNBConnection(Globals.getDTIPAddress() +":"+
                                                Globals.getDTPort(),
                                                Globals.getDTSourceName());
                    m_source.Register(m_sourceMap);
                    m_isReadOnly = false;
                }
                catch (SAPIException sapie)
                {
                    System.err.println(sapie.toString());
                }
            }
        }
    }

    public void stopController()
    {
        if (m_isConnected)
        {
        	m_isConnected = false;
            // Disconnecting clears the client's run flag, so the fetch thread ends and a later
            // startController can wrap the client in a new thread.
            m_dataClient.disconnect();

            // no source is opened when no command channel was added
            if (m_source != null)
            {
                m_source.CloseRBNBConnection();
            }
        }
    }

    public boolean isConnected()
    {
        return m_isConnected;
    }

    public int getChannelListSize()
    {
        return m_channelList.size();
    }

    /**
     * On any failure while creating the drone, connecting or clearing the emergency signal, it
     * returns before adding listeners, and m_drone may already be set.
     */
    public void droneInitialize(){
        try {
                m_drone = new ARDrone();
                m_drone.connect();

                m_drone.clearEmergencySignal();

        } catch (Throwable e) {
                e.printStackTrace();
                return;
        }

        m_drone.addImageListener(this);

        // keeps the latest nav data for getNavData()
        m_navDataListener = new NavDataListener() {
            public void navDataReceived(NavData v_navData) {
                m_navData = v_navData;
            }
        };
        m_drone.addNavDataListener(m_navDataListener);
        log.debug("listener added");
    }
    
    public void droneClearEmergencySignal(){
    	
    	try{
        	m_drone.clearEmergencySignal();
    	} catch (Throwable e){
    		e.printStackTrace();
    	}
        
    }
    
    public void droneWaitForReady(int time){
    	
    	try{
        	m_drone.waitForReady(time);
    	} catch (Throwable e){
    		e.printStackTrace();
    	}
        
    }
    
    public void droneTrim(){
    	
    	try{
        	m_drone.trim();
    	} catch (Throwable e){
    		e.printStackTrace();
    	}
        
    }
    
    public void droneTakeOff(){
    	
    	try {
			System.err.println("Taking off");
    		m_drone.takeOff();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

    
    /**
     * Pauses only the calling thread; the drone is not touched.
     */
    public void droneSleep(int time){
    	
    	try {
    		Thread.sleep(time);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    public void droneHover(){
    	
    	try {
    		m_drone.hover();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    
    public void droneMove(float left_right_tilt, float front_back_tilt, float vertical_speed, float angular_speed){
    	
    	try {
    		m_drone.move(left_right_tilt, front_back_tilt, vertical_speed, angular_speed);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    public void droneLand(){
    	
    	try {
			System.err.println("Landing");
    		m_drone.land();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    //gets yaw data from drone and converts float to byte[] before sending to 
    //Matlab server/channel
    public void getNavData(){
    	
    	// This needs navigation data received after droneInitialize, since m_navData is null until
    	// then. A float cast to byte keeps the low 8 bits of its integer part, so a yaw of 200.7
    	// becomes 200 and then -56.
    	byte[] nav_data = {(byte) m_navData.getYaw()};
    	
    	// Index 1 must be the index addCommandChannel returned for the navigation channel.
    	sendData(1, nav_data);
    }
    
    //converts the int[] to a String then to byte[] 
    //before sending to Matlab server/channel
    public void getVideoData(int[] rgbArray){
    	
    	// Arrays.toString gives text such as [1, 2, 3], so each value is sent as decimal digits
    	// rather than as raw bytes.
    	byte[] video_data = Arrays.toString(rgbArray).getBytes();
    	
    	sendData(0, video_data);
    }
    
    public void frameReceived(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize){
    	
    	log.debug("video data recieved");
    	
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); 
    	
    	im.setRGB(startX, startY, w, h, rgbArray, offset, scansize);
    	
    	
    	String videoStr = "";
    	double sum = 0.0;
    	
    	// Splits the first 320 by 240 pixels into 16 by 12 blocks of 20 by 20, reading rgbArray
    	// with a fixed row width of 320 whatever w and scansize are.
    	for(int n = 0; n < 16; n++){
    		
    		for(int m = 0; m < 12; m++){
    			
    			for(int x = 20*n; x < 20*(n+1); x++){
    				
        			for(int y = 20*m; y < 20*(m+1); y++){
        			
                    	//convert rgb color values
                    	String hex = Integer.toHexString(rgbArray [y * 320 + x]);
                    					    	    
                    	// Only values with at least six hex digits are split, taking the first six
                    	// digits in pairs as red, green and blue. Any shorter value counts as 0.
                    	if ( hex.length() > 5){
                    	
                    		String red_val = hex.substring(0, 2);
                    		double r = Long.parseLong(red_val, 16);
                    		
                    		String green_val = hex.substring(2, 4);
                    		double g = Long.parseLong(green_val, 16);
                    	    
                    		String blue_val = hex.substring(4,6);
                    		double b = Long.parseLong(blue_val, 16);
                    	    
                    	    //calculate if pixel is red
                    	    double dist = Math.sqrt( g*g + b*b );
                    	    
                    	    //if pixel is red count it as 255 else 0
                    	    if( dist < 35.0 && r > 35.0 ){
                    	    	
                    	    	// A pixel counts as red when green and blue lie within distance 35
                    	    	// of zero and red exceeds 35. For example, c80a05 gives 200, 10
                    	    	// and 5, a distance of about 11.2, so it adds 255.
                    	    	r = 255.0;
                    	    	
                    	    }else {
                    	    	
                    	    	r = 0.0;
                    	    }
                    	    
                    	    //set sum of red pixels for quadrant
                    	    sum = sum + r;
                    	    
                    	//if pixel is not there or too black
                    	}else{
                    		
                    		double r = 0.0;
                    		sum = sum + r;
                    	}
                    }
        		}
    			
    			// Each red pixel adds 255, so a block needs at least 59 red pixels out of 400 (59
    			// × 255 = 15045) to become 1, while 58 give only 14790.
    			if(sum > 15000){
    			
    				videoStr = videoStr + "1";
    			
    			}else{
    				
    				videoStr = videoStr + "0";
    			}
    			
    			// The sum is reset for each block. The result has 192 characters, twelve per
    			// column of blocks, from left to right.
    			sum = 0.0;
    		}
    	}
    	
    	byte[] video_data = videoStr.getBytes();
    	
    	// Sent on index 0, the same channel getVideoData uses.
    	sendData(0, video_data);
    }
    
    public void droneVideoChannel(ARDrone.VideoChannel c) throws IOException{
    	
    	m_drone.selectVideoChannel(c);
    }
    
    public void droneDisconnect(){
    	
    	try {
			m_drone.disconnect();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
    public void update(Observable o, Object arg)
    {
        if (o instanceof DataClient && m_channelList.size() > 0)
        {
            ChannelMap v_map = (ChannelMap) arg;

            for (int i = 0; i < m_channelList.size(); i++)
            {
                // Listed channels are matched to the fetched map by position i, and a position
                // without data is skipped.
                if (v_map.GetData(i) != null)
                {
                    ByteArray v_data = new ByteArray(v_map.GetData(i),
                                                     v_map.GetTimes(i));
                    Function[] v_functions = m_functionMap.get(v_map.GetName(i));
                    if (v_functions == null) v_functions = m_functionMap.get(m_channelList.get(i));

                    if (v_functions.length > 0 && v_data.size() > 0)
                    {
                        for (int j = 0; j < v_functions.length; j++)
                        {
                            // The fetched data replaces the last argument of each Function, so the
                            // argument array must already hold that slot. The same Function object
                            // is reused on every fetch.
                            v_functions[j].setArg(v_data, v_functions[j].getArgs().length-1);

                            // This runs on the DataClient's fetch thread while that client's
                            // monitor is held, so a slow MATLAB call delays the next fetch.
                            m_matlabBridge.feval(v_functions[j].getName(), v_functions[j].getArgs());
                        }
                    }
                }
            }
        }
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

    public String getSourceName()
    {
        return m_sourceName;
    }

    /**
     * Changes only this field; the DataClient and Globals keep the values given at construction.
     */
    public void setHostIP(String hostIP)
    {
        m_hostIP = hostIP;
    }

    public void setHostPort(String hostPort)
    {
        m_hostPort = hostPort;
    }

    public void setSinkName(String sinkName)
    {
        m_sinkName = sinkName;
    }

    public void setSourceName(String sourceName)
    {
        m_sourceName = sourceName;
    }
}
