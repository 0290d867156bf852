package edu.talvetra.engr.rsl.util;

import java.util.Vector;

public class Function {

	/*
	 * m_name is the name of the function. m_args is a Vector containing the
	 * arguments to this function (if any). Single-argument functions have one
	 * argument and no-argument functions have none.
	 */
	private String m_name;
	private Vector<Object> m_args;

	/**
	 * Constructor for empty argument functions
	 * 
	 * @param v_name
	 *            name of the function
	 */
	public Function(String v_name) {
		m_name = v_name;
		m_args = new Vector<Object>();
	}

	/**
	 * Constructor for multiple argument functions
	 * 
	 * @param v_name
	 *            Name Of The Function
	 * @param v_args
	 *            Array of all the arguments to the function
	 */
	public Function(String v_name, Object[] v_args) {
		m_name = v_name;
		m_args = new Vector<Object>();

		// add each element in the parameter into vector
		for (int i = 0; i < v_args.length; i++) {
			m_args.add(v_args[i]);
		}
	}

	/**
	 * Method to add a single argument to the function
	 * 
	 * @param v_arg
	 *            Object to add as an argument
	 */
	public void addArg(Object v_arg) {
		m_args.add(v_arg);
	}

	/**
	 * Method To Set An Argument At A Particular Position
	 * 
	 * @param arg
	 *            Object To Set As The Argument
	 * 
	 * @param idx
	 *            The Index Of The Place In The Vector To Put The Argument
	 */
	public void setArg(Object arg, int idx) {
		// This only replaces an existing argument. An index at or past the current count throws
		// ArrayIndexOutOfBoundsException, so use addArg to grow the list.
		m_args.set(idx, arg);
	}

	/**
	 * Returns The Name Of This Function
	 * 
	 * @return Name Of This Function
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns An Object Array Of All The Arguments To The Function
	 * 
	 * @return Object[]
	 */
	public Object[] getArgs() {
		// Each call returns a new array, so editing it leaves the stored arguments unchanged.
		return m_args.toArray();
	}
}
