/*
 * Builds native Android dialogs on the current Unity activity and reports each button press back
 * to Unity with UnitySendMessage, addressed to the object name stored by Init. The info and yes/no
 * dialogs send "true" or "false" to one callback. The terms dialog and the network-check dialog
 * send string codes to a second callback. The network-check dialog keeps its dialog and status
 * views in instance fields, so SetUI_NetChkDialog can fill in results later on the same instance
 * while that dialog is still showing. Init should run first, since every callback reads the static
 * target name.
 */
package com.zenbeno.unitysdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.unity3d.player.UnityPlayer;

public class AlertMessage {
	public static final int SHOW_ALERT_DIALOG = 0;

	/**
	 * Prefix for the log lines of the network-check methods; the other methods write their own
	 * literal prefixes.
	 */
	private final static String ClassLogTitle = AlertMessage.class.getSimpleName() + " - ";
	/**
	 * Target object for every UnitySendMessage call; it is static, so calling Init on any instance
	 * changes it for all instances.
	 */
	private static String UNITY_SEND_GAMEOBJECT = "";
	/**
	 * Receives "true" or "false" from ShowMessage, ShowMessageYESNO and ShowAlertDialog.
	 */
	private static String UNITY_SEND_CALLBACK = "OnAlertMessageResult";
	/**
	 * Receives the string codes below from ShowInfoAccept and from the network-check dialog.
	 */
	private static String UNITY_SEND_CALLBACK_MULTI = "OnAlertMessageResultMultiBtn";
	/**
	 * Sent when the terms dialog is accepted, or when the network-check dialog is closed or
	 * cancelled.
	 */
	private static String UNITY_SEND_DISMISS_1 = "0";
	/**
	 * Sent by the terms dialog's service button and by the network-check button.
	 */
	private static String UNITY_SEND_SHOW_1= "10";
	/**
	 * Sent by the terms dialog's policy button.
	 */
	private static String UNITY_SEND_SHOW_2= "11";

	/**
	 * Set by ShowNetChkDialog and read by SetUI_NetChkDialog; each new network-check dialog
	 * replaces them.
	 */
	private View view_pingProgress;
	private ImageView image_state_ping;

	/**
	 * The latest network-check dialog; while it is null, SetUI_NetChkDialog returns early.
	 */
	private Dialog dialog_ping;

	/**
	 * Must run before any dialog is shown, so that button callbacks reach the named object.
	 */
	public void Init(final String objectName)
	{
		UNITY_SEND_GAMEOBJECT = objectName;
	}

	/**
	 * Shows a one-button dialog titled INFO, and pressing the button sends "true". Closing it with
	 * the back key sends nothing, because no cancel listener is set.
	 */
	public void ShowMessage(final String content , final String buttonText)
	{
		Log.d(Const.LOG_TAG, "AlertMessage ShowMessage: " + content);
		// The theme wrapper gives the dialog the platform style chosen by GetTheme instead of the
		// activity's own theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
		builder.setTitle("INFO");
		builder.setMessage(content);

		builder.setNeutralButton(buttonText, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessage Click ");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});

		builder.create().show();
	}

	/**
	 * Yes sends "true" and no sends "false"; AlertDialog dismisses itself after either button.
	 */
	public void ShowMessageYESNO(final String content , final String btnYESTx , final String btnNOTx)
	{
		Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO: " + content);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
		builder.setTitle("INFO");
		builder.setMessage(content);

		builder.setPositiveButton(btnYESTx, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click YES");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
	       	}
        });

        builder.setNegativeButton(btnNOTx, new Dialog.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click NO");
	        	UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
	       	}
        });

		builder.create().show();
	}

	/**
	 * A custom-layout yes/no dialog with a title. Its buttons are plain Views, so each listener
	 * must dismiss the dialog itself before reporting.
	 */
	public void ShowAlertDialog(final String title, final String content , final String btnYESTx , final String btnNOTx)
	{
		Log.d(Const.LOG_TAG, "AlertMessage ShowAlertDialog: " + content);
		final Dialog dialog = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gt_alert_dialog);
		// The back key or an outside touch closes the dialog without sending any callback, since
		// no cancel listener is set.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView titleText = dialog.findViewById(R.id.alertTitle);
		titleText.setText(title);

		TextView messageText = dialog.findViewById(R.id.alertContent);
		messageText.setText(content);

		Button okBtn = dialog.findViewById(R.id.alertBtnOK);
		okBtn.setText(btnYESTx);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click YES");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
			}
		});

		Button cancelBtn = dialog.findViewById(R.id.alertBtnCANCEL);
		cancelBtn.setText(btnNOTx);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowMessageYESNO Click NO");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
			}
		});

		dialog.show();
	}

	/**
	 * Terms dialog: the agree button closes it and sends "0". The service and policy buttons send
	 * "10" and "11" and leave the dialog open.
	 */
	public void ShowInfoAccept(final String title, final String content , final String btnAgreeText ,
							   final String btnServiceTerm , final String btnPolicyTerm)
	{
		Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept: " + content);
		final Dialog dialog = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gt_dialog_term);
		// Neither the back key nor an outside touch closes it, so the agree button is the only
		// control that dismisses this dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		TextView titleText = dialog.findViewById(R.id.tv_title_term);
		titleText.setText(title);

		TextView messageText = dialog.findViewById(R.id.tv_message_term);
		messageText.setText(content);

		Button agreeBtn = dialog.findViewById(R.id.btn_term_agree);
		agreeBtn.setText(btnAgreeText);
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Accept");
				dialog.dismiss();
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
			}
		});

		TextView serviceBtn = dialog.findViewById(R.id.btn_term_service);
		serviceBtn.setText(btnServiceTerm);
		// Lets the text shrink to fit. Its current size is converted to sp and offered with the
		// two sizes 2 and 4 sp smaller; for example, 48 px at scaledDensity 3 gives 16 sp and
		// presets {12, 14, 16}.
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(serviceBtn, adjustTextSize(px2sp(serviceBtn.getTextSize())), TypedValue.COMPLEX_UNIT_SP);
		serviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Left");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
			}
		});

		TextView policyBtn = dialog.findViewById(R.id.btn_term_policy);
		policyBtn.setText(btnPolicyTerm);
		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(policyBtn, adjustTextSize(px2sp(policyBtn.getTextSize())), TypedValue.COMPLEX_UNIT_SP);
		policyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Right");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_2);
			}
		});

		dialog.show();
	}

	/**
	 * Network-check dialog with three rows (internet, login, game), each holding a ping text and
	 * an evaluation text that SetUI_NetChkDialog fills in later. Calling it again replaces the
	 * stored dialog and views, so results then go only to the newest dialog.
	 */
	public void ShowNetChkDialog(final String title, final String InternetTitle, final String LoginTitle,
								 final String GameTitle, final String ChkText, final String version, final String closeText)
	{
		Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog: " );
		// The buttons keep this dialog's own views, so a dialog shown again does not take them over.
		final Dialog dialog = dialog_ping = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
		dialog_ping.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_ping.setContentView(R.layout.gt_dialog_chknetwork);
		// The back key cancels the dialog and sends "0" through the cancel listener; outside
		// touches are ignored.
		dialog_ping.setCancelable(true);
		dialog_ping.setCanceledOnTouchOutside(false);
		dialog_ping.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog onCancel");
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
			}
		});

		// The progress view and the state image start hidden and appear only after a check is
		// started.
		final View pingProgress = view_pingProgress = dialog_ping.findViewById(R.id.ping_progress_view);
		view_pingProgress.setVisibility(View.INVISIBLE);

		final ImageView statePing = image_state_ping = dialog_ping.findViewById(R.id.image_state_ping);
		image_state_ping.setVisibility(View.INVISIBLE);

		TextView tv_title = dialog_ping.findViewById(R.id.tv_title);
		tv_title.setText(title);

		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_title, adjustTextSize(px2sp(tv_title.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_internet = dialog_ping.findViewById(R.id.tv_internet_title);
		tv_internet.setText(InternetTitle);

		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_internet, adjustTextSize(px2sp(tv_internet.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_login = dialog_ping.findViewById(R.id.tv_login_title);
		tv_login.setText(LoginTitle);

		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_login, adjustTextSize(px2sp(tv_login.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		TextView tv_game = dialog_ping.findViewById(R.id.tv_game_title);
		tv_game.setText(GameTitle);

		TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_game, adjustTextSize(px2sp(tv_game.getTextSize())), TypedValue.COMPLEX_UNIT_SP);

		Button chk_btn = dialog_ping.findViewById(R.id.btn_chknet);
		chk_btn.setText(ChkText);
		// Starting a check shows the default state image and the progress view, clears all six
		// result texts, then sends "10" to Unity. The results come back through
		// SetUI_NetChkDialog.
		chk_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click ping");
				if(statePing != null) {
					statePing.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_default));
					statePing.setVisibility(View.VISIBLE);
				}

				if( pingProgress != null ) {
					pingProgress.setVisibility(View.VISIBLE);
				}

				// Clearing every text means that a row skipped by a later update stays blank
				// instead of showing an old result.
				TextView tv = dialog.findViewById(R.id.tv_internet_ping);
				tv.setText("");
				tv = dialog.findViewById(R.id.tv_login_ping);
				tv.setText("");
				tv = dialog.findViewById(R.id.tv_game_ping);
				tv.setText("");
				tv = dialog.findViewById(R.id.tv_internet_evalution);
				tv.setText("");
				tv = dialog.findViewById(R.id.tv_login_evalution);
				tv.setText("");
				tv = dialog.findViewById(R.id.tv_game_evalution);
				tv.setText("");

				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
			}
		});

		Button close_btn = dialog_ping.findViewById(R.id.btn_close);
		close_btn.setText(closeText);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click close");
				// Sends "0" before dismissing. Dismiss does not fire the cancel listener, so
				// closing is reported only once.
				UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
				dialog.dismiss();
			}
		});

		dialog_ping.show();
	}

	/**
	 * Fills in the results of a check on the most recent network-check dialog. res selects the
	 * state image: 0 shows the bad image and any other value shows the good one. Each colour
	 * string goes through Color.parseColor, for example "#FF0000" or "red".
	 */
	public void SetUI_NetChkDialog(int res, final String InternetPingText, final String LoginPingText, final String GamePingText,
								   final String InternetResText, final String LoginResText, final String GameResText,
								   final String InternetResColor, final String LoginResColor, final String GameResColor)
	{
		// Results that arrive after the dialog has closed, or before any dialog was shown, are
		// dropped.
		if(dialog_ping == null || !dialog_ping.isShowing()) {
			Log.d(Const.LOG_TAG, ClassLogTitle + "SetUI_NetChkDialog: dialog not show");
			return;
		}

		Log.d(Const.LOG_TAG, ClassLogTitle + "SetUI_NetChkDialog: "
				+ "summary=" + res + "pingInternet=" + InternetPingText + ", pingLogin=" + LoginPingText + ", pingGame=" + GamePingText
				+ ", resInternet=" + InternetResText + ", resLogin=" + LoginResText + ", resGame=" + GameResText
				+ ", colorInternet=" + InternetResColor + ", colorLogin=" + LoginResColor + ", colorGame=" + GameResColor);

		TextView tv_InternetPing = dialog_ping.findViewById(R.id.tv_internet_ping);
		TextView tv_LoginPing = dialog_ping.findViewById(R.id.tv_login_ping);
		TextView tv_GamePing = dialog_ping.findViewById(R.id.tv_game_ping);
		TextView tv_InternetRes = dialog_ping.findViewById(R.id.tv_internet_evalution);
		TextView tv_LoginRes = dialog_ping.findViewById(R.id.tv_login_evalution);
		TextView tv_GameRes = dialog_ping.findViewById(R.id.tv_game_evalution);

		if(image_state_ping != null) {
			if (res == 0) {
				image_state_ping.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_bad));
			} else {
				image_state_ping.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(R.drawable.analyze_title_good));
			}

			image_state_ping.setVisibility(View.VISIBLE);
		}

		// Hides the progress view that the check button made visible.
		if( view_pingProgress != null ) {
			view_pingProgress.setVisibility(View.INVISIBLE);
		}

		// An empty ping text leaves that row blank, as the check button cleared it, and its
		// evaluation text and colour are ignored.
		if(!InternetPingText.isEmpty()) {
			tv_InternetPing.setText(InternetPingText);
			tv_InternetRes.setText(InternetResText);
			// If parseColor rejects the colour string, the error is printed and the text keeps its
			// previous colour; the texts set above stay.
			try {
				tv_InternetRes.setTextColor(Color.parseColor(InternetResColor));
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(!LoginPingText.isEmpty()) {
			tv_LoginPing.setText(LoginPingText);
			tv_LoginRes.setText(LoginResText);
			try {
				tv_LoginRes.setTextColor(Color.parseColor(LoginResColor));
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(!GamePingText.isEmpty()) {
			tv_GamePing.setText(GamePingText);
			tv_GameRes.setText(GameResText);
			try {
				tv_GameRes.setTextColor(Color.parseColor(GameResColor));
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the Material light dialog theme from API 21 (LOLLIPOP) and the Holo dialog theme
	 * below that.
	 */
	private static int GetTheme(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return  android.R.style.Theme_Material_Light_Dialog;
		else{
			return  android.R.style.Theme_Holo_Dialog;
		}
	}

	/**
	 * Returns a light full-screen theme without an action bar: Material from API 21, Holo below.
	 */
	private static int GetThemeFullScreen(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
		else
			return android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
	}

	private static int px2sp(float pxVal)
	{
		// Converts pixels to scaled pixels, rounding to the nearest value by adding 0.5 before
		// truncation: 40 px at scaledDensity 2.625 is 15.24, plus 0.5 gives 15.
		return (int) (pxVal /UnityPlayer.currentActivity.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	private static int[] adjustTextSize(int tvSize){
		// Presets for uniform auto-sizing, from 4 sp below the given size up to the size itself;
		// 15 gives {11, 13, 15}.
		return new int[]{ tvSize - 4, tvSize - 2, tvSize};
	}
}
