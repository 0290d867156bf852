/*
 * Holds process-wide DataTurbine connection settings and credentials as static fields, all null
 * until set and shared by every caller. MatlabController's constructors write the address, port
 * and names here. Its startController reads the address, port and source name back to open its
 * Source.
 */
package edu.talvetra.engr.rsl.dataturbine;

public class Globals
{
    /**
     * Each setter replaces the earlier value, so a second MatlabController overwrites the settings
     * written by the first.
     */
    private static String DT_IP_ADDRESS = null;
    private static String DT_PORT       = null;
    private static String DT_SINK_NAME  = null;
    private static String DT_SOURCE_NAME= null;
    private static String USER_NAME     = null;
    private static String PASSWORD      = null;

    public static void setDTIPAddress(String v_ip)
    {
        DT_IP_ADDRESS = v_ip;
    }

    public static void setDTPort(String v_port)
    {
        DT_PORT = v_port;
    }

    public static void setDTSinkName(String v_sinkName)
    {
        DT_SINK_NAME = v_sinkName;
    }

    public static void setDTSourceName(String v_sourceName)
    {
        DT_SOURCE_NAME = v_sourceName;
    }

    public static void setUserName(String v_userName)
    {
        USER_NAME = v_userName;
    }

    public static void setPassword(String v_password)
    {
        PASSWORD = v_password;
    }

    public static String getDTIPAddress()
    {
        return DT_IP_ADDRESS;
    }

    public static String getDTPort()
    {
        return DT_PORT;
    }

    public static String getDTSinkName()
    {
        return DT_SINK_NAME;
    }

    public static String getDTSourceName()
    {
        return DT_SOURCE_NAME;
    }

    public static String getUserName()
    {
        return USER_NAME;
    }

    public static String getPassword()
    {
        return PASSWORD;
    }
}
