/*
 * Pairs an UploadFileEntity, created empty in the constructor, with a type string, an id and a
 * thumbnail file. The TYPE_ constants name four type values.
 */
package com.melvalor.xuanwen.entity;

import java.io.File;

public class WrapUploadFileEntity {
	public static String TYPE_IMAGE = "image";
	public static String TYPE_VIDEO = "video";
	public static String TYPE_AUDIO = "audio";
	public static String TYPE_ATTACH = "attach";
	 
	public  String id;
	public UploadFileEntity upload_file; 
	public String type;
	public File thumbnail_file;
	
	public WrapUploadFileEntity(){
		upload_file = new UploadFileEntity();
	}
}
