package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.appbuild.http.APIHttp;
import com.melvalor.xuanwen.entity.UploadFileEntity;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileManager
{
	private static final String TAG="UploadFileManager";

	private static UploadFileManager m_instance=null;
	private Context context=null;

	private UploadFileManager(Context context)
	{
		this.context=context;
	}

	public static UploadFileManager getInstance(Context context)
	{
		if(m_instance==null)
		{
			m_instance=new UploadFileManager(context);
		}
		return m_instance;
	}

	/**
	 * Sends the file and its metadata as a multipart form; on success writes the server id and
	 * media details back into ufe.
	 */
	public ResultData uploadFile(UploadFileEntity ufe)
	{
		MultipartEntity multipartEntity=new MultipartEntity();
		try
		{
			multipartEntity.addPart("imgFile", new FileBody(ufe.upload_file));
			multipartEntity.addPart("title", new StringBody(ufe.title));
			multipartEntity.addPart("ftype", new StringBody(ufe.ftype));
			multipartEntity.addPart("source", new StringBody(ufe.source));
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, e.getMessage());
			return ResultManager.createFailData("UploadFileManager uploadFile() MultipartEntity entity 错误 "+e.getMessage());
		}
		ResultData result_data=APIHttp.postFile("http://api.backend.example/iapi/media/", multipartEntity,context);
		
		if(ResultManager.isOk(result_data))
		{
			try
			{
				JSONObject json_data=new JSONObject((String)result_data.getData());
				ufe.id=json_data.optString("id");
				// A success response without an id is treated as a failed upload.
				if (CommonUtil.isBlank(ufe.id))
				{
					result_data=ResultManager.createFailData("文件上传失败 数据错误");
				}
				else
				{
					UploadFileEntity _ufe=UploadFileEntity.getInstanceFromJson(json_data);
					ufe.mediaDetail=_ufe.mediaDetail;
				}
			}
			catch (JSONException e)
			{
				LogUtil.e(TAG, e.getMessage());
				result_data=ResultManager.createFailData("文件上传失败 数据错误");
			}
		}
		return result_data;
	}

	/**
	 * Returns null when the file is null or does not exist; title is the file name and source is
	 * fixed to "android".
	 */
	public ResultData uploadFile(File file)
	{
		ResultData result_data=null;
		if (file!=null&&file.exists())
		{
			MultipartEntity multipartEntity=new MultipartEntity();
			try
			{
				multipartEntity.addPart("imgFile", new FileBody(file));
				multipartEntity.addPart("title", new StringBody(file.getName()));
				multipartEntity.addPart("ftype", new StringBody("file"));
				multipartEntity.addPart("source", new StringBody("android"));
				result_data=APIHttp.postFile("http://api.backend.example/iapi/media/", multipartEntity, context);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result_data.setCode(ResultManager.CODE_FAIL);
			}
		}
		return result_data;
	}

	public ResultData uploadFileWithAfinal(UploadFileEntity ufe)
	{
		return null;
	}

}
