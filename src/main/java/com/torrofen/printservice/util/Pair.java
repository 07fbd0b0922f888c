/*
 * Holds two values that never change after construction; serializing it works only when both
 * values are serializable.
 */
package com.torrofen.printservice.util;

import java.io.Serializable;

/** Two values kept together; serializable, so a printer's saved options can hold it. */
public class Pair<F, S> implements Serializable {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
