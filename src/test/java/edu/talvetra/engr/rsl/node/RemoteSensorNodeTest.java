package edu.talvetra.engr.rsl.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codeminders.ardrone.ARDrone;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.SAPIException;
import com.rbnb.sapi.Server;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteSensorNodeTest
{
    private static String s_host;
    private final StringWriter m_log = new StringWriter();
    private int m_navPort;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_host = "localhost:" + Server.start(0);
    }

    @Before
    public void captureLog()
    {
        Logger.getLogger(RemoteSensorController.class).addAppender(new WriterAppender(new SimpleLayout(), m_log));
    }

    @After
    public void releaseLog()
    {
        Logger.getLogger(RemoteSensorController.class).removeAllAppenders();
    }

    /**
     * Opens a controller whose drone reads nav data on a free port, m_navPort.
     */
    private RemoteSensorController open(String v_channelNameCommand) throws Exception
    {
        DatagramSocket v_socket = new DatagramSocket();
        m_navPort = v_socket.getLocalPort();
        v_socket.close();
        System.setProperty("ardrone.navport", "" + m_navPort);
        RemoteSensorController v_controller =
                new RemoteSensorController(s_host, "RemoteNode", "data", v_channelNameCommand, new ARDrone());
        v_controller.open();
        return v_controller;
    }

    private static void sendCommand(byte[] v_command) throws Exception
    {
        // The server files the point under X/command. Closing right after the flush still delivers
        // it, because Flush returns only after the server has queued the point for each subscribed
        // sink.
        Source v_source = new Source();
        v_source.OpenRBNBConnection(s_host, "X");
        ChannelMap v_map = new ChannelMap();
        v_map.Add("command");
        v_source.Register(v_map);
        v_map.PutDataAsByteArray(0, v_command);
        v_source.Flush(v_map);
        v_source.CloseRBNBConnection();
    }

    private void assertLogged(String v_text) throws Exception
    {
        for (int i = 0; i < 500 && !m_log.toString().contains(v_text); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(m_log.toString(), m_log.toString().contains(v_text));
    }

    @Test
    public void navDataPacketGoesOutOnTelemetryChannel() throws Exception
    {
        RemoteSensorController v_controller = open("*/command");
        Sink v_sink = new Sink();
        v_sink.OpenRBNBConnection(s_host, "TestSink");
        ChannelMap v_map = new ChannelMap();
        v_map.Add("RemoteNode/data");
        v_sink.Subscribe(v_map);

        byte[] v_packet = { 1, (byte) 0xAB };
        DatagramSocket v_drone = new DatagramSocket();
        // The test expects both bytes of the datagram, sent to the loopback address on m_navPort,
        // to come out unchanged on RemoteNode/data.
        v_drone.send(new DatagramPacket(v_packet, 2, InetAddress.getLoopbackAddress(), m_navPort));
        v_drone.close();
        assertArrayEquals(v_packet, v_sink.Fetch(5000).GetData(0));
        v_controller.close();
    }

    @Test
    public void mainConnectsWithDefaultSettings() throws Exception
    {
        try
        {
            Server.start(3333);
        }
        catch (BindException be) { } // a stand-in server already listens there
        System.clearProperty("ardrone.navport");
        // The single answer "y", which dtDefaultMenu takes as yes, lets main go on with the
        // default settings instead of waiting for a user.
        RemoteSensorNode.in = new BufferedReader(new StringReader("y\n"));
        RemoteSensorNode.main(new String[0]);
        for (int i = 0; i < 500 && !RemoteSensorNode.m_controller.isRunning(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(RemoteSensorNode.m_controller.isRunning());
        RemoteSensorNode.m_controller.close();
    }

    @Test
    public void commandsAreReceivedOneAfterAnother() throws Exception
    {
        RemoteSensorController v_controller = open("*/command");
        new Thread(v_controller).start();
        sendCommand(new byte[] { 0x0A, 1 });
        // Bytes are expected in the log as unpadded lower-case hex, each followed by a space, so
        // 0x0A, 1 reads 'a 1 '. The second command checks that polling goes on after the first.
        assertLogged("Received message (X/command): 'a 1 '");
        sendCommand(new byte[] { 2 });
        assertLogged("Received message (X/command): '2 '");
        v_controller.close();
    }

    @Test
    public void pollingEndsWithoutACommandSink() throws Exception
    {
        // With an empty command channel name there is no command sink, and run() is expected to
        // return within 5 s instead of polling.
        RemoteSensorController v_controller = open("");
        Thread v_poll = new Thread(v_controller);
        v_poll.start();
        v_poll.join(5000);
        assertFalse("telemetry-only node polls", v_poll.isAlive());
        v_controller.close();

        v_controller = open("*/command");
        v_poll = new Thread(v_controller);
        v_poll.start();
        // Closing the sink's connection from outside makes its next fetch throw a SAPIException;
        // the controller is expected to log that and leave its loop.
        v_controller.m_sink.CloseRBNBConnection();
        v_poll.join(5000);
        assertFalse("node polls a lost sink", v_poll.isAlive());
        assertLogged("Cannot fetch commands");
        v_controller.close();
    }

    @Test
    public void commandReceivedAgainAfterCloseAndConnect() throws Exception
    {
        RemoteSensorController v_controller = open("*/command");
        RemoteSensorNode.m_controller = v_controller;
        RemoteSensorNode.PromptThread.close();
        try
        {
            v_controller.m_sink.Fetch(1);
            fail("CLOSE left the command sink open");
        }
        catch (SAPIException sapie) { }

        RemoteSensorNode.in = new BufferedReader(new StringReader("y\n"));
        RemoteSensorNode.PromptThread.connect();
        sendCommand(new byte[] { 3 });
        assertLogged("Received message (X/command): '3 '");
        v_controller.close();
    }

    @Test
    public void menusAskAgainAndMapChoicesToCodes()
    {
        // All menus read one shared reader in call order. Each menu is expected to refuse its bad
        // answers (foo, maybe, ?) and ask again. parityMenu, stopBitsMenu and flowControlMenu are
        // expected to turn the choices 1, 2 and 1 into the codes 2, 3 and 4.
        RemoteSensorNode.in = new BufferedReader(new StringReader(
                "foo\nlocalhost:3333\nmaybe\ny\nmaybe\nyes\nX/cmd\n?\nn\n1\n2\n1\n"));
        assertEquals("localhost:3333", RemoteSensorNode.dtHostMenu());
        assertTrue(RemoteSensorNode.dtDefaultMenu());
        assertEquals("X/cmd", RemoteSensorNode.commandChannelNameMenu());
        assertEquals(0, RemoteSensorNode.PromptThread.useCurrentDTSettingPrompt());
        assertEquals(2, RemoteSensorNode.parityMenu());
        assertEquals(3, RemoteSensorNode.stopBitsMenu());
        assertEquals(4, RemoteSensorNode.flowControlMenu());
    }
}
