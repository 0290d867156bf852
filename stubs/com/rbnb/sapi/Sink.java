/*
 * Stand-in for DataTurbine's Sink (no registry serves DataTurbine): subscribes to channels on the
 * stand-in Server, where "*" as the source part matches every source, and fetches what was
 * flushed on them since.
 */
package com.rbnb.sapi;

public class Sink extends Client
{
    public void Subscribe(ChannelMap v_map) throws SAPIException
    {
        call('S', 0, v_map);
    }

    /**
     * Waits up to v_timeout ms for data not fetched yet; returns the channels that got some, in
     * subscription order, or an empty map.
     */
    public ChannelMap Fetch(long v_timeout) throws SAPIException
    {
        return call('F', v_timeout, new ChannelMap());
    }

    public ChannelMap Fetch(long v_timeout, ChannelMap v_map) throws SAPIException
    {
        return Fetch(v_timeout);
    }
}
