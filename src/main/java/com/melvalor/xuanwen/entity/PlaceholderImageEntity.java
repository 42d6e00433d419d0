/*
 * Holds an image's id and url as two public fields, with no parsing logic.
 */
package com.melvalor.xuanwen.entity;

public class PlaceholderImageEntity {
	public String id;
	public String url;
}
