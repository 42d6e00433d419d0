/*
 * A screen that adds nothing to BaseActivity.
 */
package com.melvalor.appbuild.ui;

import com.melvalor.xuanwen.BaseActivity;

public class BindPhoneAfterReg extends BaseActivity {
}
