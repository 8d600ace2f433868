package com.brarovex.UHFReader;

import uhf.api.UhfModule;

/**
 * Opens the UHF module through the vendor library once and hands it out to the plug-in.
 */
public class UHFClient {

	/** The opened module, set once getInstance() has opened it. */
	public static UhfModule mUHF;

	private static UHFClient instance;

	/** The client, or null when the module can't be opened. */
	public static synchronized UHFClient getInstance() {
		// A failed open leaves instance null, so the next call tries again with a new module.
		if (instance == null) {
			UhfModule module = new UhfModule();
			if (module.open()) {
				mUHF = module;
				instance = new UHFClient();
			}
		}
		return instance;
	}
}
