/*
 * Handles two kinds of broadcast, told apart by the integer "id" extra. An id of 0 starts a daily
 * scan: it loads every stored plan through DBHelper.getAlarmList and works out each plan's
 * reminder time as its start date and time minus its lead in minutes. For each plan whose repeat
 * rule matches today and whose reminder is later than now, it calls setTodayAlarm, which schedules
 * a broadcast back to this receiver carrying the plan number and a message. Any other id posts
 * that message through sendNotification. Each scan ends by booking the next scan one day ahead, so
 * after one id-0 broadcast the cycle keeps itself going.
 */
package com.selrelio.mdiary;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.List;

/**
 * The receiver has no fields, so nothing carries over between broadcasts except the database rows
 * and the alarms already booked with AlarmManager.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra reads as -1, so it takes the notification branch like any
        // plan number.
        int id = intent.getIntExtra("id", -1);

        if(id==0) {
            // Snapshot of now. Its date parts are copied into locals before the loop, because the
            // monthly and yearly branches later overwrite this calendar's hour and minute to build
            // their trigger time. Its date stays today.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int week = cal.get(Calendar.DAY_OF_WEEK);
            // Gives the seven-day block of the month that today falls in, counted from 1. Days 1
            // to 7 give 1, day 15 gives ceil(15/7.0) = 3, and day 29 gives 5. The "week" rules
            // compare it with the same value for the plan's shifted start.
            int weekOrder = (int)Math.ceil(cal.get(Calendar.DAY_OF_MONTH)/(double)7);


            List listAlarm = DBHelper.getInstance(context).getAlarmList();
            PlanInfoModel plan;
            // One calendar is reused for every plan. Each branch sets year through second before
            // reading it, so no field from the previous plan leaks into the fields that are
            // compared.
            Calendar calTmp = Calendar.getInstance();
            int tmpYear, tmpMonth, tmpDay, tmpWeek, tmpWeekOrder, tmpHour, tmpMinute;
            for (int i = 0; i < listAlarm.size(); i++) {
                plan = (PlanInfoModel) listAlarm.get(i);

                //고정
                if("fixed".equals(plan.getPlanPeriodOpt1())) {
                    //알람을 울릴 시간
                    calTmp.set(Calendar.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                    // Reads the start date by fixed positions: year at characters 0-3, month at
                    // 5-6 and day at 8-9. The time is read the same way, with hour at 0-1 and
                    // minute at 3-4. Calendar months are zero-based, hence the -1. A shorter or
                    // non-digit value makes substring or parseInt throw out of onReceive.
                    calTmp.set(Calendar.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                    calTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                    calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(Calendar.SECOND, 0);
                    //알람 전 시간 감소
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                    // These fields are read back after the subtraction because the lead can roll
                    // the reminder into the previous day, month or year. For example, a 09:00
                    // start with a 600-minute lead becomes 23:00 the day before, and that is the
                    // day matched against today.
                    tmpYear = calTmp.get(Calendar.YEAR);
                    tmpMonth = calTmp.get(Calendar.MONTH) + 1;
                    tmpDay = calTmp.get(Calendar.DAY_OF_MONTH);
                    tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                    tmpMinute = calTmp.get(Calendar.MINUTE);

                    // Only plans whose date kind is "solar" are scheduled in this branch; any
                    // other value skips the plan.
                    if("solar".equals(plan.getPlanDateGubun())) {
                        // Times are compared as hour*100+minute, so 13:05 is 1305 and 9:50 is 950.
                        // The reminder must be strictly later than the current minute, so one
                        // falling in the minute the scan runs is not booked.
                        if (tmpYear == year && tmpMonth == month && tmpDay == day && ((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                            // The plan number becomes the alarm's id and request code. The message
                            // is the title followed by the lead in minutes.
                            setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", calTmp.getTimeInMillis());
                        }
                    }
                }
                //매주
                else if("weekly".equals(plan.getPlanPeriodOpt1())) {
                    //알람을 울릴 시간(오늘날짜)
                    calTmp.set(Calendar.YEAR, year);
                    calTmp.set(Calendar.MONTH, month-1);
                    calTmp.set(Calendar.DAY_OF_MONTH, day);
                    calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(Calendar.SECOND, 0);
                    //알람 전 시간 감소
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);
                    // A lead that reaches back past midnight rings today for a start on a later
                    // day, so the reminder moves to today and the start's weekday is kept.
                    tmpWeek = week;
                    // For example, a 00:20 start with a 30-minute lead gives 23:50 yesterday. One
                    // day is added back, and tmpWeek steps from today's weekday to the next,
                    // wrapping Saturday 7 to Sunday 1.
                    while (calTmp.get(Calendar.DAY_OF_MONTH) != day) {
                        calTmp.add(Calendar.DAY_OF_MONTH, 1);
                        tmpWeek = tmpWeek % 7 + 1;
                    }
                    tmpWeekOrder = (int)Math.ceil(calTmp.get(Calendar.DAY_OF_MONTH)/(double)7);
                    tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                    tmpMinute = calTmp.get(Calendar.MINUTE);

                    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so index 0 of the mask is
                    // Sunday and the mask needs at least 7 characters. The weekday checked is that
                    // of the start.
                    if(plan.getPlanSelWeekStr().charAt(tmpWeek-1)=='1') {
                        // Unlike the fixed, yearly and monthly date rules, this branch does not
                        // look at the date kind. calTmp already holds today's date, so its own
                        // time is the trigger.
                        if (((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                            setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", calTmp.getTimeInMillis());
                        }
                    }
                }
                //매월
                else if("monthly".equals(plan.getPlanPeriodOpt1())) {
                    //날짜로 선택
                    if("date".equals(plan.getPlanPeriodOpt3())) {
                        //알람을 울릴 시간
                        calTmp.set(Calendar.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                        calTmp.set(Calendar.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                        calTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                        calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                        calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                        calTmp.set(Calendar.SECOND, 0);
                        //알람 전 시간 감소
                        calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                        // Only the day of month of the shifted start is compared, so the plan
                        // repeats on that day in every month. A start on the 31st never matches in
                        // a month with 30 days or fewer.
                        tmpDay = calTmp.get(Calendar.DAY_OF_MONTH);
                        tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                        tmpMinute = calTmp.get(Calendar.MINUTE);

                        if("solar".equals(plan.getPlanDateGubun())) {
                            if (day == tmpDay && ((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                                // The trigger is built on cal, which still carries today's date,
                                // rather than on calTmp, which holds the start's own month and
                                // year.
                                cal.set(Calendar.HOUR_OF_DAY, tmpHour);
                                cal.set(Calendar.MINUTE, tmpMinute);
                                setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", cal.getTimeInMillis());
                            }
                        }
                    }
                    //주+요일로 선택
                    else if("week".equals(plan.getPlanPeriodOpt3())) {
                        //알람을 울릴 시간
                        calTmp.set(Calendar.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                        calTmp.set(Calendar.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                        calTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                        calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                        calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                        calTmp.set(Calendar.SECOND, 0);
                        //알람 전 시간 감소
                        calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                        tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                        tmpMinute = calTmp.get(Calendar.MINUTE);
                        tmpWeek = calTmp.get(Calendar.DAY_OF_WEEK);
                        // The weekday and week order of the shifted start are taken together. A
                        // start on the second Tuesday (days 8 to 14) therefore matches the second
                        // Tuesday of every month.
                        tmpWeekOrder = (int)Math.ceil(calTmp.get(Calendar.DAY_OF_MONTH)/(double)7);

                        // This test does not look at the date kind, unlike the monthly date rule.
                        if (tmpWeek == week && tmpWeekOrder == weekOrder && ((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                            cal.set(Calendar.HOUR_OF_DAY, tmpHour);
                            cal.set(Calendar.MINUTE, tmpMinute);
                            setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", cal.getTimeInMillis());
                        }
                    }
                }
                //매년
                else if("yearly".equals(plan.getPlanPeriodOpt1())) {
                    //년/월/일로 선택
                    if("date".equals(plan.getPlanPeriodOpt3())) {
                        //알람을 울릴 시간
                        calTmp.set(Calendar.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                        calTmp.set(Calendar.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                        calTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                        calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                        calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                        calTmp.set(Calendar.SECOND, 0);
                        //알람 전 시간 감소
                        calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                        // Month and day of the shifted start are kept, so the plan repeats on that
                        // calendar day each year. A start on a leap day matches only in leap
                        // years.
                        tmpMonth = calTmp.get(Calendar.MONTH)+1;
                        tmpDay = calTmp.get(Calendar.DAY_OF_MONTH);
                        tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                        tmpMinute = calTmp.get(Calendar.MINUTE);

                        if("solar".equals(plan.getPlanDateGubun())) {
                            if (month == tmpMonth && day == tmpDay && ((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                                cal.set(Calendar.HOUR_OF_DAY, tmpHour);
                                cal.set(Calendar.MINUTE, tmpMinute);
                                setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", cal.getTimeInMillis());
                            }
                        }
                    }
                    //요일+주/월/년으로 선택
                    else if("week".equals(plan.getPlanPeriodOpt3())) {
                        //알람을 울릴 시간
                        calTmp.set(Calendar.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                        calTmp.set(Calendar.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                        calTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                        calTmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                        calTmp.set(Calendar.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                        calTmp.set(Calendar.SECOND, 0);
                        //알람 전 시간 감소
                        calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                        // Month, weekday and week order must all match, for example the third
                        // Monday of the start's month in every year.
                        tmpMonth = calTmp.get(Calendar.MONTH)+1;
                        tmpHour = calTmp.get(Calendar.HOUR_OF_DAY);
                        tmpMinute = calTmp.get(Calendar.MINUTE);
                        tmpWeek = calTmp.get(Calendar.DAY_OF_WEEK);
                        tmpWeekOrder = (int)Math.ceil(calTmp.get(Calendar.DAY_OF_MONTH)/(double)7);

                        if("solar".equals(plan.getPlanDateGubun())) {
                            if ((month == tmpMonth) && (tmpWeek == week) && (tmpWeekOrder == weekOrder) && ((tmpHour * 100) + tmpMinute) > ((hour * 100) + minute)) {
                                cal.set(Calendar.HOUR_OF_DAY, tmpHour);
                                cal.set(Calendar.MINUTE, tmpMinute);
                                setTodayAlarm(context, plan.getPlanNo(), plan.getPlanTitle() + " - " + plan.getPlanAlarm() + "분 전입니다.", cal.getTimeInMillis());
                            }
                        }
                    }
                }
            }


            // The scan always uses the same component, extra and request code 0.
            // FLAG_CANCEL_CURRENT and the cancel call below therefore drop any earlier scan,
            // leaving at most one pending.
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            intentAlarm.putExtra("id", 0);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            // INTERVAL_DAY is 24 hours in milliseconds, added to the wall-clock now. RTC_WAKEUP
            // wakes the device for the scan if it is asleep.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The next scan is a day from now, so its time of day moves later by however long
                // this run took.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+AlarmManager.INTERVAL_DAY, pendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // From KITKAT on, plain set is inexact, so setExact keeps the scan on time.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else {
            // A missing extra gives null, which is passed on as the text.
            String title = intent.getStringExtra("title");
            sendNotification(context, title);
        }
    }

    /**
     * Books one exact wake-up at millis that returns to onReceive with id set to the plan number.
     * The plan number is also the request code, and PendingIntents that differ only in extras
     * count as the same. A second call for one plan therefore replaces its earlier alarm and
     * title, while different plans keep separate alarms.
     */
    public void setTodayAlarm(Context context, int no, String title, long millis) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", no);
        intent.putExtra("title", title);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, no, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // From M on, setExactAndAllowWhileIdle lets the alarm fire during Doze. From KITKAT on,
        // plain set is inexact, so setExact is used. Before KITKAT, set is already exact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
    }

    /**
     * Posts a high-importance notification with the default notification sound and a vibration.
     * Tapping it opens LoginActivity and removes the notification.
     */
    public void sendNotification(Context context, String message) {
        String CHANNEL_ID = "mdiary_alarm";// The id of the channel.
        CharSequence name = "mdiary_alarm";// The user-visible name of the channel.
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on, and there the builder's channel id must name a created
        // channel. Creating one that already exists keeps its first importance, so calling this
        // for every notification leaves the settings as they were.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notifManager.createNotificationChannel(mChannel);
        }
        // The vibration pattern means wait 0 ms, then vibrate for 1000 ms. From O on, the
        // channel's own sound and vibration settings apply instead of these builder values.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("데일리 다이어리")
                .setContentText(message)
                .setSmallIcon(R.drawable.app_icon)
                .setVibrate(new long[] { 0, 1000 });

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent i = new Intent(context, LoginActivity.class);
        stackBuilder.addNextIntent(i);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        // The id is always 1, so a new reminder replaces the one still showing and only the latest
        // stays visible.
        notifManager.notify(1, builder.build());
    }
}
