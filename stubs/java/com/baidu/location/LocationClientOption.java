/*
 * Stand-in for Baidu's location SDK (not served by any registry; see LocationClient): the options
 * of a request.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	String addrType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** The coordinate system; the stand-in reports the set position as it is given. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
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
