/*
 * Holds the grid's selection mode; PhotoGridAdapter shows checkboxes only in mode 1.
 */
package com.norvirio.intruder.util;

public class SelectionState {
	private int mode = 0;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
