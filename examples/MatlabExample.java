/*
 * Example: does what a MATLAB script would do with MatlabController, and no more. Run it with the
 * DataTurbine stand-in server on localhost:3333 (see README).
 */
import edu.talvetra.engr.rsl.matlab.MatlabController;
import edu.talvetra.engr.rsl.util.Function;

public class MatlabExample
{
    public static void main(String[] args)
    {
        MatlabController v_controller = new MatlabController("localhost", "3333", "MatlabController");

        // The node's telemetry goes to the MATLAB function plotTelemetry, in its last argument.
        v_controller.addSubscriberFunction("RemoteNode/data",
                new Function[] { new Function("plotTelemetry", new Object[] { null }) });
        v_controller.addCommandChannel("command");
        v_controller.addCommandChannel("navigation");
        v_controller.startController();

        v_controller.droneInitialize();
        v_controller.droneTakeOff();
        v_controller.droneHover();
        v_controller.droneMove(0.1f, 0.0f, 0.0f, 0.0f);
        v_controller.droneLand();
        v_controller.sendData(0, "go".getBytes());
        v_controller.droneSleep(5000);

        v_controller.stopController();
        v_controller.droneDisconnect();
    }
}
