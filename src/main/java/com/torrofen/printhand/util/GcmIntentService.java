/*
 * Turns incoming push messages into status-bar notifications. onHandleIntent gets the message type
 * from GcmRegistrar, and only for non-premium sessions with non-empty extras it routes send errors
 * and deleted-message reports to a generic error notification and "gcm" messages to a sale
 * notification. The sale path resolves string resources named in the extras and stores the percent
 * and expiry date in the "GMC" preferences. It notifies only if the expiry date is later than now.
 * Both paths set the notificationManager field before showNotification uses it, and each
 * notification uses id 1, so a new one replaces the previous one.
 */
package com.torrofen.printhand.util;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityMain;
import com.hammermill.premium.R;
import vendor.cloud.push.messaging.gcm.GcmRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GcmIntentService extends IntentService {

	/**
	 * Null until showSaleNotification or showErrorNotification assigns it just before calling
	 * showNotification.
	 */
	private NotificationManager notificationManager;

	private static final String CHANNEL_ID = "printhand_push";

	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	private void showNotification(PendingIntent contentIntent, String title, String text) {

        // Notification channels exist only from Android O; creating an existing channel id again
        // does not add a second channel, so this can run on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.printhand_notification);

        builder.setContentTitle(title);
        
        // BigTextStyle shows the full text when the notification is expanded, while setContentText
        // below supplies the collapsed one-line text.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(text);
        builder.setStyle(bigStyle);
        
        builder.setContentText((CharSequence)text);
        builder.setAutoCancel(true);

        builder.setContentIntent(contentIntent);
        
        notificationManager.notify(1, builder.build());

	}
	
	private void showSaleNotification(Bundle extras) {
		
		String percent = extras.getString("salePercent");
		String nameStringInt = extras.getString("header");
		
		// The "header" and "message" extras hold resource names, not text; an unknown name gives
		// id 0, getString then throws, and onHandleIntent catches the exception.
		int resId = getResources().getIdentifier(nameStringInt, "string", PrintHand.getContext().getPackageName());
		String nameString = getResources().getString(resId);
		// The message resource is a format template filled with the integer percent; a non-numeric
		// salePercent throws NumberFormatException here, before anything is stored.
		String popupNameString =  String.format(getResources().getString(getResources().getIdentifier(extras.getString("message"), "string", PrintHand.getContext().getPackageName())), Integer.parseInt(percent));
		String expirationDate =  extras.getString("expirationDate");
				
 		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
 		Intent intentStartActivity = new Intent(this, ActivityMain.class);
 		intentStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		
 		Bundle bundle = new Bundle();
 		bundle.putBoolean("sale", true);
 		bundle.putString("saleHeader", nameString);
 		bundle.putString("saleMessage", popupNameString);
 		bundle.putInt("saleValue",  Integer.parseInt(percent));
 		
 		// expDate is created before currentDate, so it is never later than it; if parsing fails,
 		// the check below is false and nothing is stored or shown.
 		Date expDate = new Date();
 		Date currentDate = new Date();
 		// A parsed date is midnight at the start of that day in the default time zone, so a sale
 		// stops being shown once its expiry day begins.
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try{
			expDate = sdf.parse(expirationDate);
		}catch (Exception e){
			e.printStackTrace();
		}
 		if (expDate.after(currentDate)){
 			
 			int saleValue = Integer.parseInt(percent);
 			// The sale value and expiry are kept in the "GMC" preferences so they outlive this
 			// notification; apply writes them asynchronously.
 			SharedPreferences prefs = PrintHand.getContext().getSharedPreferences("GMC", Context.MODE_PRIVATE);
 			SharedPreferences.Editor editor = prefs.edit();
 			editor.putInt("saleValue", saleValue);
 			editor.putString("expirationDate", expirationDate);
 	 		editor.apply();
 	 		
 	 		intentStartActivity.putExtras(bundle);
 	 		// FLAG_CANCEL_CURRENT drops any earlier matching pending intent with request code 0,
 	 		// so the new sale extras are used, and FLAG_ONE_SHOT lets it fire once.
 	 		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentStartActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
 	 		showNotification(contentIntent, nameString, popupNameString);
 	 		
 		}
 	}
	
	private void showErrorNotification(String title) {

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intentStartActivity = new Intent(PrintHand.getContext(), ActivityMain.class);
		// Unlike the sale path, FLAG_UPDATE_CURRENT keeps an existing matching pending intent and
		// only replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(PrintHand.getContext(), 0, intentStartActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		showNotification(contentIntent, "Error", title);

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GcmRegistrar gcm = GcmRegistrar.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Premium sessions get no push notifications of any kind, but the wakeful intent is still
		// completed below.
		if (extras != null && !extras.isEmpty() && !((App) getApplication()).getRenderSession().isPremium()) {
			if ("send_error".equals(messageType)) {
				try{
					showErrorNotification("Send error: " + extras.toString());
				} catch (Exception e) {
					e.printStackTrace();
					app.analytics.AnalyticsLogger.recordException(e);
				}
			} else if ("deleted_messages".equals(messageType)) {
				try{
					showErrorNotification("Deleted messages on server: " + extras.toString());
				} catch (Exception e) {
					e.printStackTrace();
					app.analytics.AnalyticsLogger.recordException(e);
				}
			} else if ("gcm".equals(messageType)){
				try{
					showSaleNotification(extras);
				} catch (Exception e) {
					e.printStackTrace();
					app.analytics.AnalyticsLogger.recordException(e);
				}
			}	
		}
	    // Reached whether or not a notification was shown, because errors in each branch are
	    // caught above; this releases the wake lock held for the starting
	    // WakefulBroadcastReceiver.
	    androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
