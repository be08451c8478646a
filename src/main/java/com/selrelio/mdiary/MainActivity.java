/*
 * Main screen after login: it keeps the user number passed in by LoginActivity and swaps one of
 * four tab fragments into mainContainer when a tab button is tapped, starting on home. Reminders
 * are switched through the InterfaceMain calls. setAlarm fetches the user's plans on a worker
 * thread, stores them through DBHelper, broadcasts the rescan (id 0) to AlarmReceiver and starts
 * NotificationService in the foreground. cancelAlarm cancels the alarms for request code 0 and for
 * each stored plan, then stops the service. onCreate calls setAlarm whenever the "saveAlarm"
 * preference reads "on", so reminders are fetched again on each start.
 */
package com.selrelio.mdiary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Hosts the four tabs and is their InterfaceMain: the user number, and switching plan reminders on
 * (fetch the user's plans, daily rescan, foreground service) or off.
 */
public class MainActivity extends AppCompatActivity implements InterfaceMain {

    String userNo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Null when the starting intent has no "user_no" extra, and getUserNo then returns null.
        userNo = getIntent().getStringExtra("user_no");

        // 하단 탭 버튼
        findViewById(R.id.btnHome).setOnClickListener(new TabClickListener(new FragHome()));
        // Each listener holds one fragment instance for the activity's life, so repeated taps on a
        // tab show that same object again rather than a new one.
        findViewById(R.id.btnNote).setOnClickListener(new TabClickListener(new FragNote()));
        findViewById(R.id.btnSearch).setOnClickListener(new TabClickListener(new FragSearch()));
        findViewById(R.id.btnSetting).setOnClickListener(new TabClickListener(new FragSetting()));

        // 첫 화면은 홈
        showFragment(new FragHome());

        // 알림 허용 상태이면 알람 설정
        if ("on".equals(getSharedPreferences("auto", Activity.MODE_PRIVATE).getString("saveAlarm", null))) {
            setAlarm();
        }
    }

    /**
     * replace removes whatever tab is in mainContainer; commit only schedules the swap, which runs
     * later on the main thread.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
    }

    private class TabClickListener implements View.OnClickListener {
        private final Fragment fragment;

        TabClickListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            showFragment(fragment);
        }
    }

    @Override
    public String getUserNo() {
        return userNo;
    }

    @Override
    public void setAlarm() {
        // 서버에서 알람 목록을 받아 DB에 저장한 뒤, 매일 재설정 알람(id 0)을 보내고 서비스 시작
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the worker thread because Android rejects network calls on the
                    // main thread. The whole response is collected, at most 4096 bytes per read,
                    // until read returns -1.
                    InputStream in = new URL(getString(R.string.server_url) + "alarm_list?user_no=" + userNo).openStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // If the fetch or the parse throws, the error is only printed, and the steps
                    // below still run on whatever plans the database already holds.
                    DBHelper.getInstance(MainActivity.this).setAlarmTable(body.toString("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intentAlarm = new Intent(MainActivity.this, AlarmReceiver.class);
                intentAlarm.putExtra("id", 0);
                // Id 0 asks AlarmReceiver for the rescan that sets today's reminders and the next
                // rescan, as AlarmReceiverTest checks.
                sendBroadcast(intentAlarm);

                // On Android 8 and later this uses startForegroundService, which expects the
                // service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(MainActivity.this, new Intent(MainActivity.this, NotificationService.class));
            }
        }).start();
    }

    @Override
    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // 매일 재설정 알람(요청 코드 0)과 저장된 각 일정의 알람(요청 코드 = 일정 번호) 해제
        alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        List listAlarm = DBHelper.getInstance(this).getAlarmList();
        for (int i = 0; i < listAlarm.size(); i++) {
            int planNo = ((PlanInfoModel) listAlarm.get(i)).getPlanNo();
            alarmManager.cancel(PendingIntent.getBroadcast(this, planNo, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        stopService(new Intent(this, NotificationService.class));
    }
}
