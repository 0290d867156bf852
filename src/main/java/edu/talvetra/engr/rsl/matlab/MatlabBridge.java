package edu.talvetra.engr.rsl.matlab;

import com.mathworks.jmi.Matlab;

/**
 * Calls MATLAB functions from Java code running inside MATLAB. Each call blocks the calling
 * thread until MATLAB has run the function.
 */
public class MatlabBridge
{
    private boolean m_consoleOutput;

    /**
     * What the called functions print is not shown.
     */
    public MatlabBridge()
    {
        this(false);
    }

    /**
     * With true, what the called functions print shows in MATLAB's command window.
     */
    public MatlabBridge(boolean v_consoleOutput)
    {
        m_consoleOutput = v_consoleOutput;
    }

    /**
     * Calls MATLAB function v_name with v_args and returns its result, or null if the call threw.
     */
    public Object feval(String v_name, Object[] v_args)
    {
        try
        {
            if (m_consoleOutput)
            {
                return Matlab.mtFevalConsoleOutput(v_name, v_args, 0);
            }
            return Matlab.mtFeval(v_name, v_args, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
