package com.zalneren.callsautoresponder.utils;

/**
 * An int a method can set for its caller.
 */
public class MutableInteger {

	/**
	 * Starts at the value given to the constructor.
	 */
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}
}
