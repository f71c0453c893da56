package com.briberia.feature.api;

import java.util.Map;

/**
 * Specify an interface for objects that take care of working with opcodes on
 * behalf of Service Features. It is able to parse out individual information
 * as enclosed in opcodes and to convert between an opcode and its meaning
 */
public interface ServiceFeatureOpcodeHelper<T> {

	/**
	 * Check if the opcode is (probably) only for us, the layers will do their
	 * best to narrow the filtering. It doesn't check the contents. Validity
	 * checking will be done elsewhere, or will happen the the container does
	 * not give us the opcode at all.
	 * 
	 * @param opcode
	 *            the opcode to check
	 * @return true if probably for us
	 */
	boolean shouldHandle(int opcode);
	
	/**
	 * Get the list of opcodes needed by the helper.
	 * 
	 * @return a new instance of the map of opcodes
	 */
	Map<T, Integer> getOpcodes();

	/**
	 * Get the value of one opcode.
	 * 
	 * @param opcode
	 *            the opcode whose value we want
	 * @return the opcode value as integer
	 */
	int getOpcode(T opcode);
}
