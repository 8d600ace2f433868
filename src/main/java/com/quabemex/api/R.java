package com.quabemex.api;

/**
 * Generated class, do not edit
 */
public final class R {

	public static final class string {

		public final static int app_name=0x7f0e009e;

		public final static int txrx_prefs_name=0x7f0e012f;
	}
}
