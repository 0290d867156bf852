/*
 * Stand-in for the drone driver's queue of commands waiting to go to the drone.
 */
package com.codeminders.ardrone;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandQueue extends ConcurrentLinkedQueue<String>
{
}
