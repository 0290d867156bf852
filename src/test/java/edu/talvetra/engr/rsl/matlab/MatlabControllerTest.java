package edu.talvetra.engr.rsl.matlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codeminders.ardrone.NavData;
import com.mathworks.jmi.Matlab;
import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.Server;
import com.rbnb.sapi.Sink;
import com.rbnb.sapi.Source;

import edu.talvetra.engr.rsl.util.ByteArray;
import edu.talvetra.engr.rsl.util.Function;

import java.net.BindException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatlabControllerTest
{
    private static String s_port;

    @BeforeClass
    public static void startServer() throws Exception
    {
        s_port = "" + Server.start(0);
    }

    private static Sink subscribe(String v_channel) throws Exception
    {
        Sink v_sink = new Sink();
        v_sink.OpenRBNBConnection("localhost:" + s_port, "TestSink");
        ChannelMap v_map = new ChannelMap();
        v_map.Add(v_channel);
        v_sink.Subscribe(v_map);
        return v_sink;
    }

    /**
     * video is added first and nav second; these are the channels the video and yaw tests read
     * back.
     */
    private static MatlabController startedWithDrone() throws Exception
    {
        MatlabController v_controller = new MatlabController("localhost", s_port, "MatlabController");
        v_controller.addCommandChannel("video");
        v_controller.addCommandChannel("nav");
        v_controller.startController();
        v_controller.droneInitialize();
        return v_controller;
    }

    @Test
    public void subscribedDataReachesMatlabFunction() throws Exception
    {
        // Runs the check with host, port and name given, then with the no-argument constructor,
        // which the test expects to reach a server on port 3333.
        assertDataReachesMatlab(new MatlabController("localhost", s_port, "MatlabController"), s_port);
        try
        {
            Server.start(3333);
        }
        catch (BindException be) { } // a stand-in server already listens there
        assertDataReachesMatlab(new MatlabController(), "3333");
    }

    private static void assertDataReachesMatlab(MatlabController v_controller, String v_port) throws Exception
    {
        // CALLS is static, so calls from an earlier run would otherwise sit at index 0.
        Matlab.CALLS.clear();
        // Src/other never gets data, so the first call must come from Src/data.
        v_controller.addSubscriberFunction("Src/other",
                new Function[] { new Function("plotOther", new Object[] { null }) });
        // The test expects the published bytes, wrapped in a ByteArray, to fill the null slot, so
        // plotData gets "title" and then the data.
        v_controller.addSubscriberFunction("Src/data",
                new Function[] { new Function("plotData", new Object[] { "title", null }) });
        v_controller.startController();
        Source v_source = new Source();
        v_source.OpenRBNBConnection("localhost:" + v_port, "Src");
        ChannelMap v_map = new ChannelMap();
        v_map.Add("data");
        v_source.Register(v_map);
        v_map.PutDataAsByteArray(0, new byte[] { 4, 5 });
        v_source.Flush(v_map);
        for (int i = 0; i < 500 && Matlab.CALLS.isEmpty(); i++)
        {
            Thread.sleep(10);
        }
        v_controller.stopController();
        assertEquals("plotData", Matlab.CALLS.get(0)[0]);
        Object[] v_args = (Object[]) Matlab.CALLS.get(0)[1];
        assertArrayEquals(new byte[] { 4, 5 }, ((ByteArray) v_args[1]).getArray());
    }

    @Test
    public void sendDataPublishesOnCommandChannelAfterRestart() throws Exception
    {
        MatlabController v_controller = new MatlabController("localhost", s_port, "MatlabController");
        v_controller.addCommandChannel("command");
        v_controller.startController();
        Sink v_sink = subscribe("MatlabController/command");
        v_controller.sendData(0, new byte[] { 7 });
        assertArrayEquals(new byte[] { 7 }, v_sink.Fetch(5000).GetData(0));

        // The same sink, still subscribed, must get the next point, so after a restart the
        // controller has to publish again as MatlabController/command.
        v_controller.stopController();
        v_controller.startController();
        assertTrue(v_controller.isConnected());
        v_controller.sendData(0, new byte[] { 8 });
        assertArrayEquals(new byte[] { 8 }, v_sink.Fetch(5000).GetData(0));
        v_controller.stopController();
    }

    @Test
    public void droneFrameAndPixelsGoOutOnVideoChannel() throws Exception
    {
        MatlabController v_controller = startedWithDrone();
        Sink v_sink = subscribe("MatlabController/video");
        // The test expects one character per 20 × 20 pixel cell of a 16 × 12 grid, listed column
        // by column with 12 rows each. The red block at x 60 to 79, y 100 to 119 falls in column
        // 60 / 20 = 3 and row 100 / 20 = 5, so only index 3 × 12 + 5 = 41 is '1'.
        int[] v_frame = new int[320 * 240];
        for (int y = 100; y < 120; y++)
        {
            Arrays.fill(v_frame, y * 320 + 60, y * 320 + 80, 0xFF0000);
        }
        v_controller.m_drone.videoFrameReceived(0, 0, 320, 240, v_frame, 0, 320);

        char[] v_expected = new char[192];
        Arrays.fill(v_expected, '0');
        v_expected[3 * 12 + 5] = '1'; // column 3, row 5
        assertEquals(new String(v_expected), new String(v_sink.Fetch(5000).GetData(0)));
        // getVideoData is expected to send its argument on the same channel as text in the form
        // Arrays.toString gives.
        v_controller.getVideoData(new int[] { 1, 255 });
        assertEquals("[1, 255]", new String(v_sink.Fetch(5000).GetData(0)));
        v_controller.stopController();
    }

    @Test
    public void navDataYawGoesOutOnChannelOne() throws Exception
    {
        MatlabController v_controller = startedWithDrone();
        Sink v_sink = subscribe("MatlabController/nav");
        // Yaw 42.7 is expected as the single byte 42, because the fraction is cut, not rounded.
        v_controller.m_drone.navDataReceived(new NavData(42.7f));
        v_controller.getNavData();
        assertArrayEquals(new byte[] { 42 }, v_sink.Fetch(5000).GetData(0));
        v_controller.stopController();
    }
}
