/*
 * Stand-in for Baidu's location SDK (not served by any registry; see LocationClient): what a client
 * reports to.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
