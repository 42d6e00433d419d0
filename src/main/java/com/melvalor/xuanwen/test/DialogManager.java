/*
 * Shows bottom-sheet style confirmation dialogs built from one layout holding ok, cancel, info and
 * line views. Every createDialog overload passes nulls down to the seven-argument form, which
 * fills the labels, wires both buttons and styles the window. A null label keeps the layout's own
 * text. Two helpers build specific dialogs: one that only shows a message, and one whose OK opens
 * LoginActivity.
 */
package com.melvalor.xuanwen.test;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvalor.xuanwen.LoginActivity;
import com.test.R;

public class DialogManager {

    /**
     * Run on a button click just before the dialog is dismissed.
     */
    public static interface DialogClickListener{
        public void onClick();
    }

    private static final String TAG = "DialogManager";

    /**
     * With no info, the info and line views are hidden and the layout's default labels stay.
     */
    public static void createDialog(Context context, DialogClickListener ok_event){
        createDialog(context, ok_event, null);
    }

    /**
     * okLabel is passed as null, so the OK text comes from the layout.
     */
    public static void createDialog(Context context, DialogClickListener ok_event, String info){
        createDialog(context, ok_event, null, info);
    }

    /**
     * Either button runs its listener if set, then dismisses. A touch outside cancels the dialog,
     * which calls cancelListener but not cancel_event.
     */
    public static void createDialog(Context context, DialogClickListener ok_event, String okLabel, DialogClickListener cancel_event, String cancelLabel, String info, DialogInterface.OnCancelListener cancelListener){
        View mLayout = LayoutInflater.from(context).inflate(R.layout.row_weather_citytitle, null);
        if (okLabel != null) {
            ((TextView) mLayout.findViewById(com.melvalor.kaoke.a287.R.id.ok)).setText(okLabel);
        }
        if (cancelLabel != null) {
            ((TextView) mLayout.findViewById(com.melvalor.kaoke.a287.R.id.cancel)).setText(cancelLabel);
        }
        if (info != null) {
            ((TextView) mLayout.findViewById(com.melvalor.kaoke.a287.R.id.info)).setText(info);
        } else {
            mLayout.findViewById(com.melvalor.kaoke.a287.R.id.line).setVisibility(View.GONE);
            mLayout.findViewById(com.melvalor.kaoke.a287.R.id.info).setVisibility(View.GONE);
        }
        // Declared final so both click handlers can dismiss it.
        final Dialog dialog = new Dialog(context, com.melvalor.kaoke.a287.R.style.BaseAlertDialogTheme);
        mLayout.findViewById(com.melvalor.kaoke.a287.R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ok_event != null){
                    ok_event.onClick();
                }
                dialog.dismiss();
            }
        });
        mLayout.findViewById(com.melvalor.kaoke.a287.R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancel_event != null){
                    cancel_event.onClick();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(mLayout);
        // Outside touches cancel rather than dismiss, which is why cancelListener exists
        // separately.
        dialog.setCanceledOnTouchOutside(true);
        if(cancelListener != null){
            dialog.setOnCancelListener(cancelListener);
        }
        // Window attributes are changed after setContentView and before show, so they apply to the
        // shown dialog.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full width, combined with bottom gravity above, anchors the dialog along the screen
        // bottom.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(com.melvalor.kaoke.a287.R.style.BaseAlertDialogAnim);
        dialog.show();
    }

    public static void createDialog(Context context, DialogClickListener ok_event, String okLabel, String info){
        createDialog(context, ok_event, okLabel, null, null, info, null);
    }

    /**
     * OK has no action, so both buttons just close the dialog.
     */
    public static void createLoginTypeLimitDialog(final Activity activity, String info){
        createDialog(activity, null, null, info);
    }

    public static void createTempUserDialog(final Activity activity){
        DialogManager.createDialog(activity, new DialogClickListener() {
            @Override
            public void onClick() {
                // The "flag" extra set to "temp_intent" is what LoginActivity receives.
                Bundle bundle = new Bundle();
                bundle.putString("flag", "temp_intent");
                Intent loginInt = new Intent(activity, LoginActivity.class);
                loginInt.putExtras(bundle);
                activity.startActivity(loginInt);
                activity.overridePendingTransition(R.anim.push_left_out, com.melvalor.kaoke.a287.R.anim.zoom_exit);
            }
        }, "登录", "使用此功能需登录");
    }
}
