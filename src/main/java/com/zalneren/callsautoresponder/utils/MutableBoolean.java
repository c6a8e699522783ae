package com.zalneren.callsautoresponder.utils;

/**
 * A boolean a method can set for its caller; false until set.
 */
public class MutableBoolean {

	/**
	 * The caller reads this after the callee returns.
	 */
	public boolean value;

	public MutableBoolean() {
		value = false;
	}
}
