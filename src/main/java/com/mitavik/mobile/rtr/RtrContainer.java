package com.mitavik.mobile.rtr;

/**
 * A container read back from its file.
 */
class RtrContainer {
	String ContainerId;

	/**
	 * Accepts data that carries a container id.
	 */
	boolean ParseContainerData(RtrContainerData data) {
		if (data == null || data.ContainerId == null || data.ContainerId.isEmpty()) {
			return false;
		}
		ContainerId = data.ContainerId;
		return true;
	}
}
