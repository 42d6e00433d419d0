/*
 * Holds a coordinate pair as two strings, both empty until assigned.
 */
package com.melvalor.xuanwen.entity;

public class CoordEntity {
	public String lat = "";
	public String longa = "";
}
