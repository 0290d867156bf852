/*
 * Stand-in for DataTurbine's Source (no registry serves DataTurbine): publishes channels named
 * "<source name>/<channel>" on the stand-in Server.
 */
package com.rbnb.sapi;

public class Source extends Client
{
    public void Register(ChannelMap v_map) throws SAPIException
    {
        call('R', 0, v_map);
    }

    /**
     * Sends the data put since the last flush, then clears it; the channels stay.
     */
    public void Flush(ChannelMap v_map) throws SAPIException
    {
        try
        {
            call('P', 0, v_map);
        }
        finally
        {
            v_map.clearData();
        }
    }
}
