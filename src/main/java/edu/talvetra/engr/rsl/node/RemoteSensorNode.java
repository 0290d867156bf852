/*
 * Runs a console front end for one RemoteSensorController. main() builds the controller, loads the
 * log4j settings, and either keeps the defaults or asks for host, node name and channel names. A
 * connect thread then opens the controller while WaitThread shows a spinner; on success it starts
 * PromptThread for typed commands and the controller's run() on a thread of its own. The menus
 * share the static reader, read one line each, ask again on unmatched or null input and end the
 * process on exit. The static m_controller is the state that PromptThread's commands act on.
 */
package edu.talvetra.engr.rsl.node;

import com.codeminders.ardrone.ARDrone;
import com.codeminders.ardrone.CommandSender;
import com.codeminders.ardrone.NavDataReader;
import com.rbnb.sapi.SAPIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class RemoteSensorNode {
	
	static Logger logger = Logger.getLogger(RemoteSensorNode.class);

	public static RemoteSensorController m_controller;
	
	// Communication Driver and Command Sender
	protected NavDataReader m_navDataReader;
	protected CommandSender m_commandSender;
	protected ARDrone m_drone;
	
	/**
	 * One shared reader for System.in; every menu and the prompt thread read lines from it.
	 */
	public static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	/**
	 * The serial-setting menus list these arrays as 1-based choices, so the index a user types is
	 * one more than the array index.
	 */
	public final static int[] m_baudRates = { 2400, 4800, 9600, 19200, 38400, 57600 }; 
	public final static int[] m_dataBits = { 5, 6, 7, 8 };
	public final static String[] m_parity = { "Even", "Mark", "None", "Odd", "Space" };
	public final static String[] m_stopbits = { "1", "1.5", "2"};
	public final static String[] m_flowControl = { "Xon/Xoff", "Hardware", "None" };
	
	public static String m_dtHost;
	public static String m_name;
	public static String m_channelName;

	public static void main(String[] args) {
		
		// The controller is made before the menus so the setters below overwrite its defaults; if
		// the user accepts the defaults, its field values stay.
		m_controller = new RemoteSensorController(new ARDrone());
		
		PropertyConfigurator.configure("config/logging/RemoteNodeLogger.properties");
		
		System.out.println("******************** DATATURBINE CONFIG ************************");
		
		if (!dtDefaultMenu()){
			m_controller.setDTHost(dtHostMenu());
			m_controller.setName(nameMenu());
			m_controller.setChannelNameTelem(telemetryChannelNameMenu());
			m_controller.setChannelNameCommand(commandChannelNameMenu());	
		}
		
		System.out.println("****************************************************************");
		
		final WaitThread waiter = new WaitThread();
		final Thread v_connectThread = new Thread(new Runnable() {
			public void run() {
				try {
					// open() blocks until the drone and DataTurbine are connected. stopWaiting()
					// then ends the spinner before the prompt appears, and the finally block ends
					// it too when open() throws.
					m_controller.open();
					waiter.stopWaiting();
					logger.info("System Ready");
					// The prompt thread and the controller's polling thread run side by side; the
					// polling thread ends by itself when the node is telemetry-only.
					new Thread(new PromptThread()).start();
					Thread controllerThread = new Thread(m_controller);
					controllerThread.start();
				}
				catch (SAPIException sapie){
					System.out.println("Error: Cannot open DataTurbine connection");
				}
				catch (IOException io){
					System.out.println("Error: Cannot open DataTurbine connection");
				}
				finally { waiter.stopWaiting(); }
			} 
		});
		
		// startWaiting() runs before the waiter thread starts, so its loop does not see false and
		// end before the connect thread has begun.
		waiter.startWaiting();
		
		Thread waiterThread = new Thread(waiter);
		
		waiterThread.start();
			
		v_connectThread.start();
	}
	
	/**
	 * Accepts either a menu index or a rate typed in full: "3" returns 9600 and "19200" returns
	 * 19200, while "8" matches [1-9] but is out of range, so the menu asks again.
	 */
	public static int baudMenu(){
		
		String v_response = "";
		
		System.out.println("Baud Rate:");
		
		for (int i = 0; i < m_baudRates.length; i++){
			System.out.println("\t"+ (i+1) +". "+m_baudRates[i]);
		}

		System.out.print("Selection: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return baudMenu();
		}
		else if (v_response.matches("[1-9]")){
			
			int v_index = Integer.parseInt(v_response);
			
			if (v_index <= m_baudRates.length && v_index > 0) return (m_baudRates[v_index-1]); 
			else return baudMenu();
		}
		else if (v_response.matches("2400|4800|9600|19200|38400|57600")){
			return (Integer.parseInt(v_response.trim()));
		}
		else{
			if (v_response.matches("exit|Exit|EXIT")){
				System.exit(0);
			}
			else return baudMenu();
		}
		
		// Reached only after System.exit(0) in the exit branch, since every other branch returns.
		return -1;
	}
	
	/**
	 * An index 1 to 4 and a literal bit count 5 to 8 map to the same result, e.g. "2" and "6" both
	 * return 6. A multi-digit reply such as "12" matches [1-8]+ but no branch, so the menu asks
	 * again.
	 */
	public static int dataBitsMenu(){
		
		String v_response = "";
		
		System.out.println("Data Bits:");
		
		for (int i = 0; i < m_dataBits.length; i++){
			System.out.println("\t"+ (i+1) +". "+m_dataBits[i]);
		}
		
		System.out.print("Selection: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return dataBitsMenu();
		}
		else if (v_response.matches("[1-8]+")){
			if (v_response.trim().equals("1") || v_response.trim().equals("5")) return (5);
			else if (v_response.trim().equals("2") || v_response.trim().equals("6")) return (6);
			else if (v_response.trim().equals("3") || v_response.trim().equals("7")) return (7);
			else if (v_response.trim().equals("4") || v_response.trim().equals("8")) return (8);
			else return dataBitsMenu();
		}
		else {
			if (v_response.matches("exit|Exit|EXIT")){
				System.exit(0);
			}
			else return dataBitsMenu();
		}
		
		return -1;
	}
	
	/**
	 * Returns a code rather than the shown position: Even gives 2, Mark 3, None 0, Odd 1 and Space
	 * 4, so "3" or "none" returns 0. Names are compared ignoring case.
	 */
	public static int parityMenu(){
		
		String v_response = "";
		
		System.out.println("Parity:");
		
		for (int i = 0; i < m_parity.length; i++){
			System.out.println("\t"+ (i+1) +". "+m_parity[i]);
		}
		
		System.out.print("Selection: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return parityMenu();
		}
		else if (v_response.matches("[1-5]+|Even|Mark|None|Odd|Space|even|mark|none|odd|space")){
			if (v_response.trim().equals("1") || v_response.equalsIgnoreCase("even")) return (2);
			else if (v_response.trim().equals("2") || v_response.equalsIgnoreCase("mark")) return (3);
			else if (v_response.trim().equals("3") || v_response.equalsIgnoreCase("none")) return (0);
			else if (v_response.trim().equals("4") || v_response.equalsIgnoreCase("odd")) return (1);
			else if (v_response.trim().equals("5") || v_response.equalsIgnoreCase("space")) return (4);
			else return parityMenu();
		}
		else {
			if (v_response.matches("exit|Exit|EXIT")){
				System.exit(0);
			}
			else return parityMenu();
		}
		
		return -1;
	}
	
	/**
	 * Index 1 returns 1, index 2 ("1.5") returns 3 and index 3 ("2") returns 2; only menu indexes
	 * are accepted.
	 */
	public static int stopBitsMenu(){
		String v_response = "";
		
		System.out.println("Stop Bits:");
		
		for (int i = 0; i < m_stopbits.length; i++){
			System.out.println("\t"+ (i+1) +". "+m_stopbits[i]);
		}
		
		System.out.print("Selection (by menu index): ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return stopBitsMenu();
		}
		else if (v_response.matches("[1-3]")){
			if (v_response.trim().equals("1")) return (1);
			else if (v_response.trim().equals("2")) return (3);
			else if (v_response.trim().equals("3")) return (2);
			else return stopBitsMenu();
		}
		else {
			if (v_response.matches("exit|Exit|EXIT")){
				System.exit(0);
			}
			else return stopBitsMenu();
		}
		
		return -1;
	}
	
	/**
	 * Xon/Xoff returns 4, Hardware 1 and None 0, chosen by index or by name in the listed
	 * spellings.
	 */
	public static int flowControlMenu(){
		
		String v_response = "";
		
		System.out.println("Flow Control:");
		
		for (int i = 0; i < m_flowControl.length; i++){
			System.out.println("\t"+ (i+1) +". "+m_flowControl[i]);
		}
		
		System.out.print("Selection: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return flowControlMenu();
		}
		else if (v_response.matches("[1-3]|xon/xoff|Xon/Xoff|Hardware|hardware|None|none")){
			if (v_response.trim().equals("1") || v_response.matches("xon/xoff|Xon/Xoff")) return (4);
			else if (v_response.trim().equals("2") || v_response.matches("Hardware|hardware")) return (1);
			else if (v_response.trim().equals("3") || v_response.matches("None|none")) return (0);
			else return flowControlMenu();
		}
		else {
			if (v_response.matches("exit|Exit|EXIT")){
				System.exit(0);
			}
			else return flowControlMenu();
		}
		
		return -1;
	}
	
	/**
	 * Unlike the other menus, a read error here returns false, which sends the caller on to the
	 * detailed prompts.
	 */
	public static boolean dtDefaultMenu(){
		
		String v_response = "";
		
		System.out.print("Use default 2-way comm (localhost:3333,RemoteNode,data,*/command) [y|n]?: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException ioe) { return false; }
		
		if (v_response == null){
			return dtDefaultMenu();
		}
		else {
			if (v_response.trim().matches("y|yes|Y|YES|Yes")) return true; 
			else if (v_response.trim().matches("n|no|N|NO|No")) return false;
			else {
				if (v_response.trim().matches("exit|Exit|EXIT")){
					System.exit(0);
				}
				else return dtDefaultMenu();
			}
		}
		
		return false;
	}
	
	/**
	 * The pattern needs localhost or four dot-separated digit groups, then a colon and a port:
	 * localhost:3333 passes, plain localhost does not. Matching uses the trimmed reply, but the
	 * reply is returned as typed.
	 */
	public static String dtHostMenu(){
		
		String v_response = "";
		
		System.out.print("DataTurbine Host <IP address>:<port>: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return dtHostMenu();
		}
		else {
			if (v_response.trim().matches("((^localhost)|(^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+))\\:[0-9]+")) return (v_response);
			else {
				if (v_response.trim().matches("exit|Exit|EXIT")){
					System.exit(0);
				}
				else return dtHostMenu();
			}
		}
		
		return null;
	}
	
	/**
	 * Any reply except exit is taken as the name, including an empty line.
	 */
	public static String nameMenu(){
		
		String v_response = "";
		
		System.out.print("This Node Name: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return nameMenu();
		}
		else {
			if (!v_response.trim().matches("exit|Exit|EXIT")) return (v_response); 
			else System.exit(0);
		}
		
		return null;
	}
	
	public static String telemetryChannelNameMenu(){
		
		String v_response = "";
		
		System.out.print("Telemetry Channel Name: ");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return telemetryChannelNameMenu();
		}
		else {
			if (!v_response.trim().matches("exit|Exit|EXIT")) return (v_response); 
			else System.exit(0);
		}
		
		return null;
	}
	
	/**
	 * Returning the empty string makes openServerConnection() treat the node as telemetry-only.
	 * The y/yes test uses the untrimmed reply, so " y" asks again, and a null second read starts
	 * over at the y/n question.
	 */
	public static String commandChannelNameMenu(){
		String v_response = "";
		
		System.out.print("Add a Command Channel [y|n]?:");

		try {
			v_response = in.readLine();
		} 
		catch (IOException e) {
		}
		
		if (v_response == null){
			return commandChannelNameMenu();
		}
		else {
			if (v_response.trim().matches("n|no|N|NO|No")) return ("");
			else if (v_response.trim().matches("exit|Exit|EXIT")) System.exit(0);
			else if (v_response.matches("y|yes|Y|YES|Yes")){
				System.out.print("Command Channel Name (<source>/<name>): ");

				try {
					v_response = in.readLine();
				} 
				catch (IOException e) {
				}
				
				if (v_response == null){
					return commandChannelNameMenu();
				}
				else {
					if (!v_response.trim().matches("exit|Exit|EXIT")) return (v_response); 
					else System.exit(0);
				}
			}
			else return commandChannelNameMenu();
		}
		
		return null;
	}
	
	/**
	 * Shows a spinner on one console line, rewriting it with a carriage return every 10 ms until
	 * stopWaiting() clears the volatile flag from the connect thread.
	 */
	public static class WaitThread implements Runnable{
		volatile boolean isWaiting = false;
		
		public void stopWaiting(){ isWaiting = false; }
		public void startWaiting(){ isWaiting = true; }
		
		public void run(){
			String[] scrolls = new String[]{"|","/","-","\\"};
			while (isWaiting){
				for (int i = 0; i < scrolls.length; i++){
					try {
						// The flag is checked again for each frame so that a spinner frame is not
						// printed after stopWaiting().
						if (isWaiting) System.out.print("Connecting..." + scrolls[i] + "\r");
						Thread.sleep(10);
					}
					catch (InterruptedException e){}
				}					
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ie) {
				logger.error(ie.getMessage());
			}
			
			System.out.print("");
		}
	}
	
	public static class PromptThread implements Runnable{
		
		boolean isOpen = false;
		/**
		 * Static, so the last typed line is shared by every PromptThread instance.
		 */
		static String m_input = "";
		
		/**
		 * Reads commands until input ends. Commands match only in the listed cases, and other
		 * lines are ignored.
		 */
		public void run(){
			isOpen = true;
			
			while (isOpen){
				System.out.print("\r>>");
				
				try {
					m_input = in.readLine();
				}
				catch (IOException ioe){
					logger.error(ioe.getMessage());
				}
				
				// End of input leaves the node running without a prompt.
				if (m_input == null) return;
				if (m_input.matches("close|CLOSE|Close")) close();
				else if (m_input.matches("connect|CONNECT")) connect();
				else if (m_input.matches("exit|Exit|EXIT")) exit();
				else if (m_input.matches("help|HELP")) helpMenu();
			}
		}
		
		/**
		 * Acts only on a running controller, so a second CLOSE does nothing.
		 */
		public static void close(){
			if (m_controller.isRunning()){
				try {
					m_controller.close();
				}
				catch (SAPIException sapie){
					System.out.println("Unable to close DataTurbine connection.");
				}
				catch (IOException io){
					System.out.println("Unable to close DataTurbine connection.");
				}
			}
		}
		
		/**
		 * Refuses while running, and exit at the settings question cancels the connect. Choosing
		 * new settings asks only for host, name and telemetry channel, so the earlier command
		 * channel name is kept.
		 */
		public static void connect(){
			
			if (m_controller.isRunning()){
				System.out.println("System is already connected. CLOSE the connection first.");
				return;
			}
			
			int v_useDTSettings = useCurrentDTSettingPrompt();
			
			if (v_useDTSettings == -1) return;
			else if (v_useDTSettings == 1) System.out.println("Current DataTurbine Settings will be used.");
			else if (v_useDTSettings == 0) {
				if (!dtDefaultMenu()){
					m_controller.setDTHost(dtHostMenu());
					m_controller.setName(nameMenu());
					m_controller.setChannelNameTelem(telemetryChannelNameMenu());
				}
			}
			
			try {
				m_controller.open();
				// run() ends once isRunning goes false, so each connect starts a new polling
				// thread.
				new Thread(m_controller).start();
			}
			catch (SAPIException sapi){
				System.out.println("Error: Cannot open DataTurbine connection.");
			}
			catch (IOException io){
				System.out.println("Error: Cannot open DataTurbine connection.");
			}
		}
		
		/**
		 * Returns 1 for yes, 0 for no and -1 for exit. Here exit cancels instead of ending the
		 * program, and replies are matched untrimmed.
		 */
		public static int useCurrentDTSettingPrompt(){
			String v_response = "";
			
			System.out.print("Use existing DataTurbine settings [y|n]: ");
			
			try {
				v_response = in.readLine();
			}
			catch (IOException e){}
			
			if (v_response == null){
				return useCurrentDTSettingPrompt();
			}
			else {
				if (v_response.matches("yes|YES|Yes|y|Y")) return 1;
				else if (v_response.matches("no|No|NO|n|N")) return 0;
				else {
					if (v_response.matches("exit|Exit|EXIT")) return -1;
					else return useCurrentDTSettingPrompt();
				}
			}
		}
		
		public static void helpMenu(){
			System.out.println("EXIT\tQuits the program.");
			System.out.println("HELP\tProvides this help menu.");
		}
		
		/**
		 * The finally block exits even when close() throws, after the error is printed.
		 */
		public static void exit(){
			try {
				m_controller.close();
				System.exit(0);
			}
			catch (SAPIException sapie){
				System.out.println("Unable to close DataTurbine connection.");
			}
			catch (IOException io){
				System.out.println("Unable to close DataTurbine connection.");
			}
			finally { System.exit(0); }
		}
	}

}
