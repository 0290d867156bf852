/*
 * Stand-in for DataTurbine's SAPIException (no registry serves DataTurbine).
 */
package com.rbnb.sapi;

public class SAPIException extends Exception
{
    public SAPIException(String v_message)
    {
        super(v_message);
    }
}
