/*
 * Stand-in for Baidu's location SDK (not served by any registry; see LocationClient): one fix.
 */
package com.baidu.location;

public class BDLocation {

	private double latitude;
	private double longitude;
	String province;
	String city;
	String district;
	String street;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
