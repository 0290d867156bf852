package edu.talvetra.engr.rsl.dataturbine;

import static org.junit.Assert.assertArrayEquals;

import com.rbnb.sapi.ChannelMap;
import com.rbnb.sapi.Server;
import com.rbnb.sapi.Source;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DataClientTest
{
    @Test
    public void observerGetsFlushedPoints() throws Exception
    {
        String v_port = "" + Server.start(0);
        final LinkedBlockingQueue<ChannelMap> v_maps = new LinkedBlockingQueue<ChannelMap>();
        DataClient v_client = new DataClient("localhost", v_port, "TestSink");
        v_client.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                v_maps.add((ChannelMap) arg);
            }
        });
        v_client.connect();
        v_client.addSinkChannel("Src/data");
        v_client.subscribe();
        new Thread(v_client).start();

        Source v_source = new Source();
        v_source.OpenRBNBConnection("localhost:" + v_port, "Src");
        ChannelMap v_map = new ChannelMap();
        v_map.Add("data");
        v_source.Register(v_map);
        // Both points go out in one flush, so they arrive in one map and GetData joins them into
        // 1, 2, 3.
        v_map.PutDataAsByteArray(0, new byte[] { 1, 2 });
        v_map.PutDataAsByteArray(0, new byte[] { 3 });
        v_source.Flush(v_map);

        // poll gives null after 5 s if no map came, and the next line then fails with a
        // NullPointerException.
        ChannelMap v_fetched = v_maps.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 1, 2, 3 }, v_fetched.GetData(0));
        v_client.disconnect();
    }
}
