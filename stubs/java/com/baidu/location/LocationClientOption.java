/*
 * Stand-in for Baidu's location SDK (not served by any registry; see LocationClient): the options
 * of a request.
 */
package com.baidu.location;

public class LocationClientOption {

	String addrType;
	int scanSpan;

	/** The stand-in reports the set position whichever way it was found. */
	public void setOpenGps(boolean openGps) {
	}

	/** The coordinate system; the stand-in reports the set position as it is given. */
	public void setCoorType(String coorType) {
	}

	/** "all" asks for the address (province, city, district, street) as well. */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/** Milliseconds between fixes while started; under 1000, one fix per start. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
