/*
 * Reads a fee JSON object's product code and description, marking the fee as chargeable whenever
 * the product code is not blank.
 */
package com.melvalor.xuanwen.entity;

import com.wgf.util.CommonUtil;

import org.json.JSONObject;

public class FeeEntity {
	public String productCode = "";
	public String descr = "";
	public boolean isFee = false;
	/**
	 * isPaid is not set by the parser and stays false.
	 */
	public boolean isPaid = false;
	/*
	 "fee":{
  "productCode":"P12345",
  "descr":"some info for pair code and machine"
 }
	 * */
	public static FeeEntity getInstanceFromJson( JSONObject json )
	{
		if( json == null )
		{
			return null;
		}
		
		FeeEntity feeEntity = new FeeEntity();
		feeEntity.productCode = json.optString("productCode");
		feeEntity.descr = json.optString("descr");
		if( !CommonUtil.isBlank(feeEntity.productCode) )
		{
			feeEntity.isFee = true;
		}

		return feeEntity;
	}
}
