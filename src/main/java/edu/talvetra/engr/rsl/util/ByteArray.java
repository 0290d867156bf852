package edu.talvetra.engr.rsl.util;

public class ByteArray {

	private byte[] m_array;
	private double[] m_timeStamp;

	/**
	 * Both arrays stay null until set, so calling size() on an object built here throws
	 * NullPointerException.
	 */
	public ByteArray() {
		m_array = null;
		m_timeStamp = null;
	}

	/**
	 * Constructor To Construct A ByteArray Object For An Array Of Bytes And The
	 * Corresponding Time Stamp For Each Value In The Array
	 * 
	 * @param v_array
	 *            Array Of Read In Values
	 * @param v_times
	 *            Array Of Time Stamps
	 */
	public ByteArray(byte[] v_array, double[] v_times) {
		// The arrays are kept by reference, not copied. Each time stamp belongs to the value at
		// the same index.
		m_array = v_array;
		m_timeStamp = v_times;
	}

	/**
	 * Method To Set The Array Of Read In Values
	 * 
	 * @param v_array
	 *            Array Of Read In Values
	 */
	public void setArray(byte[] v_array) {
		m_array = v_array;
	}

	/**
	 * Method To Set The Array Of Time Stamps For Each Value In The Array Of Read
	 * In Values
	 * 
	 * @param v_times
	 *            Array Of Time Stamps
	 */
	public void setTimeStamp(double[] v_times) {
		m_timeStamp = v_times;
	}

	/*
	 * ========================================================================
	 * Getter Methods For Values
	 * ========================================================================
	 */
	/**
	 * Getter Method For The Array Of Byte Values
	 * 
	 * @return Array Of Read In Values
	 */
	public byte[] getArray() {
		return m_array;
	}

	/**
	 * Getter Method For The Array Of Time Stamps For Each Value
	 * 
	 * @return Array Of Time Stamps
	 */
	public double[] getTimes() {
		return m_timeStamp;
	}

	/**
	 * Method To Get The Number Of Values Stored In This Object
	 * 
	 * @return Number Of Read In Values
	 */
	public int size() {
		// Counts only the value array; the time stamp array is not consulted.
		return m_array.length;
	}

}
