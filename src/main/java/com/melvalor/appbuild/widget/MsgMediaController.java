/*
 * Wraps the platform MediaController so outside code can react when the controls appear or
 * disappear: the overridden show(int) and hide() first run the base behavior, then call the one
 * registered listener, if any.
 */
package com.melvalor.appbuild.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

/**
 * 主要是重写了MediaController类提供了能检测是否隐藏的接口
 *
 */
public class MsgMediaController extends MediaController {

	/**
	 * At most one listener of each kind is held; setting a new one replaces the old, and setting
	 * null turns that notification off.
	 */
	private OnControllerHiddenListener controllerHiddenListener;
	private OnControllerShownListener controllerShownListener;

	public MsgMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public MsgMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MsgMediaController(Context context) {
		super(context);
	}

	@Override
	public void hide() {
		super.hide();
		if (controllerHiddenListener != null) {
			controllerHiddenListener.onHidden();
		}
	}
	
	public void setOnControllerHiddenListener(OnControllerHiddenListener listener) {
		this.controllerHiddenListener = listener;
	}
	

	public void setOnControllerShownListener(OnControllerShownListener listener) {
		this.controllerShownListener = listener;
	}
	
	/**
	 * The shown listener fires on every show(int) call, even when the controls were already
	 * visible, so it may run many times without a hide in between.
	 */
	@Override
	public void show(int timeout) {
		super.show(timeout);
		if ( controllerShownListener != null ) {
			controllerShownListener.onShown();
		}
	}
	
	/**
	 * 当控制器隐藏的时候通知外面
	 *
	 */
	public interface OnControllerHiddenListener {

        /**
         * 当控制器隐藏时，执行回调
         */
        public void onHidden();
    }
	
	public interface OnControllerShownListener {
		public void onShown();
	}
}
