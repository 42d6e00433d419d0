/*
 * Loads an article through BaseContentActivity, maps the article's content type to one of the
 * app's web apps and opens it through OpenContentHelper. onCreate starts loading with doInitData;
 * the base class then reports the outcome to onPostInitData. Every outcome ends with finish,
 * either directly or from a dialog button or cancel. For web apps that need a login, temporary
 * users are offered the login screen, and other users must have the email or phone verification
 * that the app's login types require.
 */
package com.melvalor.xuanwen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvalor.appbuild.core.OpenContentHelper;
import com.melvalor.appbuild.manager.AppDataManager;
import com.melvalor.appbuild.manager.UserManager;
import com.melvalor.appbuild.manager.WebAppManager;
import com.melvalor.appbuild.ui.BaseContentActivity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.WebAppEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.List;

public class WebAppActivityWithContent extends BaseContentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        doInitData();
	}
	
	/**
	 * Shows a message whose two buttons and cancel all close the activity; it tells the user which
	 * verification is still missing.
	 */
	private void createLoginTypeDialog(String message) {
		DialogManager.createDialog(this, new DialogManager.DialogClickListener() {
			
			@Override
			public void onClick() {
				WebAppActivityWithContent.this.finish();
			}
		}, null, new DialogManager.DialogClickListener() {
			
			@Override
			public void onClick() {
				WebAppActivityWithContent.this.finish();
			}
		}, null, message, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				WebAppActivityWithContent.this.finish();
			}
		});
	}

	@Override
	protected void onPostInitData(boolean isSuccess) {
		super.onPostInitData(isSuccess);
		if(isSuccess){
			
			String app_systitle = "";
			
			// Maps the content type's system title to the web app system title: biaodan to form,
			// youhuiquan to coupon, choujiang to lottery; any other value ends with a toast and
			// finish.
			String systitle = article.ctype.systitle;
			if(systitle.equals("biaodan")){
				app_systitle = "form";
			} else if(systitle.equals("youhuiquan")) {
				app_systitle = "coupon";
			} else if(systitle.equals("choujiang")) {
				app_systitle = "lottery";
			} else {
				ToastUtils.showShort(this.getApplicationContext(), "数据不存在");
				this.finish();
				return;
			}
			
			WebAppEntity isAppWebApp = null;
			String app_id = "";
			// The first web app with the mapped title wins; if none matches, isAppWebApp stays
			// null and the activity closes.
			for(WebAppEntity webapp : WebAppManager.getInstance(getApplicationContext()).getWebAppList()) {
				if(webapp.systitle.equals(app_systitle)) {
					isAppWebApp = webapp;
					app_id = webapp.id;
					break;
				}
			}
			if(isAppWebApp == null) {
				ToastUtils.showShort(this.getApplicationContext(), "该应用不存在");
				this.finish();
				return;
			}
			
			if(isAppWebApp.isRequireLogin) {
				List<String> loginType = AppDataManager.getInstance(this).getLoginType();
				UserEntity user = UserManager.getInstance(this).getUser();
				// Temporary users are handled before the login type checks; the login button opens
				// LoginActivity with flag "temp_intent" and closes this activity.
				if(UserManager.getInstance(this.getApplicationContext()).isTempUser()) {
					DialogManager.createDialog(this, new DialogManager.DialogClickListener() {
						
						@Override
						public void onClick() {
							Bundle bundle = new Bundle();
							bundle.putString("flag", "temp_intent");
							Intent intent = new Intent(WebAppActivityWithContent.this, LoginActivity.class);
							intent.putExtras(bundle);
							
			    			startActivity(intent);
			    			overridePendingTransition(R.anim.push_left_out,com.melvalor.kaoke.a287.R.anim.zoom_exit);
			    			
			    			WebAppActivityWithContent.this.finish();
						}
					}, "登录", new DialogManager.DialogClickListener() {
						
						@Override
						public void onClick() {
							WebAppActivityWithContent.this.finish();
						}
					}, null, "使用此功能需登录", new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							WebAppActivityWithContent.this.finish();
						}
					});
					return;
				}
				// When "normal" is among the login types, no verification is needed. With both
				// email and phone, either one is enough: for example, a set email with a blank
				// lastname passes, and only both blank is blocked.
				if(loginType.contains("normal") == false) {//手机、邮箱登陆的话
					if(loginType.contains("email") && loginType.contains("phone")){
						if(CommonUtil.isBlank(user.lastname) && CommonUtil.isBlank(user.profile.email)){//手机号和邮箱都为空
							this.createLoginTypeDialog("验证手机或激活邮箱才能使用此功能，请到个人中心完成绑定或激活");
							return;
						}
					} else if(loginType.contains("email")) {
						if(CommonUtil.isBlank(user.profile.email)) {
							this.createLoginTypeDialog("激活邮箱才能使用此功能，请到个人中心完成激活");
							return;
						}
					} else if(loginType.contains("phone")) {
						if(CommonUtil.isBlank(user.lastname)) {
							this.createLoginTypeDialog("验证手机才能使用此功能，请到个人中心完成绑定");
							return;
						}
					}
				}
				
				// Reached only when every required check passed; the article content is handed to
				// the web app.
				new OpenContentHelper(this).openWebApp(app_id,article.content);
				this.finish();
			} else {
				// Without a login requirement, the app opens only if the matched web app has a
				// non-blank id.
				if(!CommonUtil.isBlank(app_id)){
					new OpenContentHelper(this).openWebApp(app_id,article.content);
					this.finish();
				} else {
					ToastUtils.showShort(this.getApplicationContext(), "数据不存在");
					this.finish();
				}
			}
		}else{
			this.finish();
		}
	}
	
}
