// Stand-in for the forms product's API entry point: hands out the one XFDL engine.
package com.PureEdge;

import com.PureEdge.xfdl.XFDL;

public class IFSSingleton {

	private static final XFDL xfdl = new XFDL();

	public static XFDL getXFDL() {
		return xfdl;
	}
}
