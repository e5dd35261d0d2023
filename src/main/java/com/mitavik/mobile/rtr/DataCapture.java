package com.mitavik.mobile.rtr;

/**
 * Types shared by the data capture interfaces.
 */
public interface DataCapture {
	final class DataScheme {
		public final String Id;
		public final String Name;

		DataScheme(String id, String name) {
			Id = id;
			Name = name;
		}
	}
}
