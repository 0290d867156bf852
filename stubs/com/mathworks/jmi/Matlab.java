/*
 * Stand-in for MATLAB's Java interface for code running inside MATLAB: no MATLAB here. Each call
 * prints the function's name and arguments and is kept in CALLS as {name, args}.
 */
package com.mathworks.jmi;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Matlab
{
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<Object[]>();

    public static Object mtFeval(String v_name, Object[] v_args, int v_outputs) throws Exception
    {
        return call("mtFeval", v_name, v_args);
    }

    public static Object mtFevalConsoleOutput(String v_name, Object[] v_args, int v_outputs) throws Exception
    {
        return call("mtFevalConsoleOutput", v_name, v_args);
    }

    private static Object call(String v_method, String v_name, Object[] v_args)
    {
        System.out.println("MATLAB " + v_method + ": " + v_name + Arrays.deepToString(v_args));
        CALLS.add(new Object[] { v_name, v_args });
        return null;
    }
}
