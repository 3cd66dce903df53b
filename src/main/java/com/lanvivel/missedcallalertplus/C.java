/*
 * Shared compile-time constants: preference key strings, notification channel and ID values,
 * integer codes for service and event types, one bit per weekday, intent extra keys with their
 * action values, activity request codes and vibrator types. CollectCallActivity reads several of
 * them: the action, param1 and actionStart keys, actionStop, the actionAlertActivityStopped and
 * actionAlertActivityTerminated signals it sends, and INFINITE_NUMBER.
 */
package com.lanvivel.missedcallalertplus;

public class C {

	// Preference keys
	public final static String prefCreateDefaultProfile	      = "prefCreateDefaultProfile";
	public final static String prefAppVersionCode		      = "prefAppVersionCode";
	public final static String prefMainSwitch			      = "prefMainSwitch";
	public final static String prefNewEventReceiveTime	      = "prefNewEventReceiveTime";
	public final static String prefXmsNotificationRemovedTime = "prefXmsNotificationRemovedTime";
	public final static String prefPauseUntilTime		      = "prefPauseUntilTime";
	public final static String prefCollectCallMyPhoneNumber   = "prefCollectCallMyPhoneNumber";
	public final static String prefCollectCallCode		      = "prefCollectCallCode";
	public final static String prefCollectCallCalledNumber    = "prefCollectCallCalledNumber";
	public final static String prefCollectCallCalledName      = "prefCollectCallCalledName";
	public final static String prefAdViewHeight               = "prefAdViewHeight";

	public static final String prefSktFlag			     = "prefSktFlag";
	public static final String prefSmartManagerRunTime   = "prefSmartManagerRunTime";

	public final static String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID"; // Notification_Channel_Id
	/**
	 * The two notification IDs differ, so a notification posted under one never replaces one
	 * posted under the other.
	 */
	public final static int NOTIFICATION_ID_ROBOT_SERVICE = 10;
	public final static int NOTIFICATION_ID_MISSED_CALL	= 11;

	/**
	 * Service type codes run from 0 to 5 with no gaps or repeats.
	 */
	public final static int SERVICE_TYPE_MISSED_CALL_OR_SMS_ALERT   = 0;
	public final static int SERVICE_TYPE_FLASH_ON_CALL			    = 1;
	public final static int SERVICE_TYPE_FIND_MY_PHONE			    = 2;
	public final static int SERVICE_TYPE_UNREAD_APP_MESSAGE_ALERT   = 3;
	public final static int SERVICE_TYPE_FREE_COLLECT_CALL			= 4;
	public final static int SERVICE_TYPE_SERVICE_PAUSE			    = 5;

	/**
	 * Event type codes run from 0 to 2.
	 */
	public final static int EVENT_TYPE_MISSED_CALL					= 0;
	public final static int EVENT_TYPE_UNREAD_XMS_MESSAGE		    = 1;
	public final static int EVENT_TYPE_UNREAD_APP_MESSAGE			= 2;

	/**
	 * Each weekday owns one bit, Sunday lowest, so days combine with OR and are tested with AND;
	 * for example Monday plus Friday is 0x02 | 0x20 = 0x22, and WEEK_EVERYDAY, 0x7F, is all seven
	 * bits set.
	 */
	public final static int WEEK_SUNDAY	   = 0x01;
	public final static int WEEK_MONDAY	   = 0x02;
	public final static int WEEK_TUESDAY   = 0x04;
	public final static int WEEK_WEDNESDAY = 0x08;
	public final static int WEEK_THURSDAY  = 0x10;
	public final static int WEEK_FRIDAY	   = 0x20;
	public final static int WEEK_SATURDAY  = 0x40;
	public final static int WEEK_EVERYDAY  = 0x7F;

	/**
	 * The action key names the intent extra holding one of the action strings below;
	 * CollectCallActivity finishes when that extra equals actionStop, ignoring case.
	 */
	public final static String action		= "action";
	public final static String actionStart  = "actionStart";
	public final static String actionStop 	= "actionStop";
	public final static String actionAlertActivityStopped = "actionAlertActivityStopped";
	public final static String actionAlertActivityTerminated = "actionAlertActivityTerminated";
	public final static String actionMissedIncoming = "actionMissedIncoming";
	public final static String actionUnreadXmsMessage = "actionUnreadXmsMessage";
	public final static String actionUnreadAppMessage = "actionUnreadAppMessage";
	public final static String actionFreeCollectCall  = "actionFreeCollectCall";
	public final static String actionCallEvent        = "actionCallEvent";
	public final static String actionFindMyPhone      = "actionFindMyPhone";
	public final static String targetTelephonyService = "targetTelephonyService";
	public final static String targetMissedCallService = "targetMissedCallService";

	/**
	 * CollectCallActivity reads the caller number from the param1 extra.
	 */
	public final static String actionCreateItem = "actionCreateItem";
	public final static String actionSelectItem = "actionSelectItem";
	public final static String target 			= "target";
	public final static String param1 			= "param1";
	public final static String param2 			= "param2";
	public final static String separator 		= ";";

	/**
	 * Request codes are all distinct, so a result callback can tell which request it answers.
	 */
	public final static int REQUEST_CODE_PICK_RINGTONE = 1000;
	public final static int REQUEST_CODE_PICK_IMAGE	 = 1001;
	public final static int REQUEST_CODE_CROP_IMAGE	 = 1002;

	public final static int REQUEST_CODE_PHONEBOOK = 1020;
	public final static int REQUEST_CODE_MAIN_PERMISSION = 1010;
	public final static int REQUEST_CODE_OVERLAY_PERMISSION = 1011;

	/**
	 * CollectCallActivity compares a repeat setting with this value: below it the title shows
	 * count over total, at or above it the count with a label taken from the alert_repeat array.
	 */
	public final static int INFINITE_NUMBER = 6;

	public final static int VIBRATOR_TYPE_SHORT = 0;
	public final static int VIBRATOR_TYPE_LONG = 1;

}
