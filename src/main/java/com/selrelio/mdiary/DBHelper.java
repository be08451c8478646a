/*
 * Stores plans in a local SQLite table, plan_info, inside the database "mdiary.alarm", and fills
 * it from JSON. setAlarmTable swaps the whole table for a "list" array in one transaction.
 * setAlarmRecord inserts or updates one object keyed by "no", and deleteAlarmRecord removes one
 * row. getAlarmList reads every row back as PlanInfoModel objects, which AlarmReceiver scans each
 * day. Each JSON object has sixteen keys that map one to one onto the columns, with the four
 * integer columns sent as text and parsed.
 */
package com.selrelio.mdiary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static DBHelper mInstance = null;

    public DBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Later calls ignore their context, because the helper keeps the one from the first call. The
     * database file is opened only on the first getReadableDatabase or getWritableDatabase call,
     * not here.
     */
    public static final DBHelper getInstance(Context context) {
        if(mInstance==null)
            mInstance = new DBHelper(context, "mdiary.alarm", null, 1);
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS plan_info(");
        sb.append("plan_no INTEGER PRIMARY KEY, ");
        sb.append("plan_title TEXT, ");
        sb.append("plan_start_date TEXT, ");
        sb.append("plan_start_date_lunar TEXT, ");
        sb.append("plan_start_time TEXT, ");
        sb.append("plan_end_date TEXT, ");
        sb.append("plan_end_date_lunar TEXT, ");
        sb.append("plan_end_time TEXT, ");
        sb.append("plan_date_gubun TEXT, ");
        sb.append("plan_period_opt1 TEXT, ");
        sb.append("plan_period_opt2 INTEGER, ");
        sb.append("plan_period_opt3 TEXT, ");
        sb.append("plan_sel_week INTEGER, ");
        sb.append("plan_sel_week_order INTEGER, ");
        sb.append("plan_sel_week_str TEXT, ");
        sb.append("plan_alarm TEXT)");
        sqLiteDatabase.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Expects an object whose "list" holds the plan array. getString returns an array value as its
     * JSON text, so both a real array and a string holding one will parse. An empty array leaves
     * the table empty.
     */
    public void setAlarmTable(String json) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The delete and the inserts share one transaction. If parsing fails midway, it rolls back
        // and the earlier rows remain.
        db.beginTransaction();
        db.execSQL("DELETE FROM plan_info");

        //JSON파싱후 데이터 입력
        try {
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = new JSONArray(jObject.getString("list"));
            JSONObject inObject;
            for(int i=0; i<jArray.length(); i++) {
                // Every element needs all sixteen keys, and a missing one throws JSONException,
                // which rolls back the whole swap. Two elements with the same "no" break the
                // primary key, and that SQL exception rolls back the same way.
                inObject = jArray.getJSONObject(i);

                StringBuffer sb = new StringBuffer();
                sb.append("INSERT INTO plan_info(");
                sb.append("plan_no, plan_title, plan_start_date, plan_start_date_lunar, plan_start_time, ");
                sb.append("plan_end_date, plan_end_date_lunar, plan_end_time, plan_date_gubun, plan_period_opt1, ");
                sb.append("plan_period_opt2, plan_period_opt3, plan_sel_week, plan_sel_week_order, plan_sel_week_str, plan_alarm) ");
                sb.append("VALUES(?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?) ");
                // no, periodOpt2, selWeek and selWeekOrder must be integer text. A parse error
                // stops the loop, is printed, and leaves the table as it was.
                db.execSQL(sb.toString(), new Object[]{Integer.parseInt(inObject.getString("no")), inObject.getString("title"), inObject.getString("startDate"), inObject.getString("startDateLunar"), inObject.getString("startTime"),
                        inObject.getString("endDate"), inObject.getString("endDateLunar"), inObject.getString("endTime"), inObject.getString("dateGubun"), inObject.getString("periodOpt1"),
                        Integer.parseInt(inObject.getString("periodOpt2")), inObject.getString("periodOpt3"), Integer.parseInt(inObject.getString("selWeek")), Integer.parseInt(inObject.getString("selWeekOrder")), inObject.getString("selWeekStr"), inObject.getString("alarm")});
            }
            // Success is marked only after every row is in. Without this mark, endTransaction
            // discards the DELETE as well as the inserts.
            db.setTransactionSuccessful();
        } catch (Exception e ) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads columns by index 0 to 15 in the order of the SELECT list, so adding or moving a column
     * means changing both. With no ORDER BY, rows come in whatever order SQLite returns. An empty
     * table gives an empty list.
     */
    public List getAlarmList() {
        List listAlarm = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        sb.append("plan_no, plan_title, plan_start_date, plan_start_date_lunar, plan_start_time, ");
        sb.append("plan_end_date, plan_end_date_lunar, plan_end_time, plan_date_gubun, plan_period_opt1, ");
        sb.append("plan_period_opt2, plan_period_opt3, plan_sel_week, plan_sel_week_order, plan_sel_week_str, plan_alarm ");
        sb.append("FROM plan_info ");
        Cursor cursor = db.rawQuery(sb.toString(), null);
        PlanInfoModel planInfoModel;
        while(cursor.moveToNext()) {
            planInfoModel = new PlanInfoModel();
            planInfoModel.setPlanNo(cursor.getInt(0));
            planInfoModel.setPlanTitle(cursor.getString(1));
            planInfoModel.setPlanStartDate(cursor.getString(2));
            planInfoModel.setPlanStartDateLunar(cursor.getString(3));
            planInfoModel.setPlanStartTime(cursor.getString(4));
            planInfoModel.setPlanEndDate(cursor.getString(5));
            planInfoModel.setPlanEndDateLunar(cursor.getString(6));
            planInfoModel.setPlanEndTime(cursor.getString(7));
            planInfoModel.setPlanDateGubun(cursor.getString(8));
            planInfoModel.setPlanPeriodOpt1(cursor.getString(9));
            planInfoModel.setPlanPeriodOpt2(cursor.getInt(10));
            planInfoModel.setPlanPeriodOpt3(cursor.getString(11));
            planInfoModel.setPlanSelWeek(cursor.getInt(12));
            planInfoModel.setPlanSelWeekOrder(cursor.getInt(13));
            planInfoModel.setPlanSelWeekStr(cursor.getString(14));
            planInfoModel.setPlanAlarm(cursor.getString(15));
            listAlarm.add(planInfoModel);
        }
        cursor.close();
        return listAlarm;
    }

    /**
     * Inserts or updates one plan object that uses the same keys as a list element. The lookup
     * binds "no" as text, and the INTEGER column's affinity converts it for the comparison, so "5"
     * finds row 5.
     */
    public void setAlarmRecord(String json) {
        try {
            int planNo = -1;
            JSONObject inObject = new JSONObject(json);
            Cursor cursor;
            SQLiteDatabase db;

            //해당 번호가 DB에 있으면 UPDATE, 없으면 INSERT
            StringBuffer sbR = new StringBuffer();
            sbR.append("SELECT plan_no FROM plan_info WHERE plan_no=?");
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sbR.toString(), new String[]{inObject.getString("no")});
            // planNo stays -1 when no row matches, which selects the INSERT below. Because of the
            // primary key, at most one row can match.
            while(cursor.moveToNext()) {
                planNo = cursor.getInt(0);
            }
            cursor.close();
            // The read handle is closed before the write, and getWritableDatabase below opens it
            // again.
            db.close();

            if(planNo == -1) {
                StringBuffer sb = new StringBuffer();
                sb.append("INSERT INTO plan_info(");
                sb.append("plan_no, plan_title, plan_start_date, plan_start_date_lunar, plan_start_time, ");
                sb.append("plan_end_date, plan_end_date_lunar, plan_end_time, plan_date_gubun, plan_period_opt1, ");
                sb.append("plan_period_opt2, plan_period_opt3, plan_sel_week, plan_sel_week_order, plan_sel_week_str, plan_alarm) ");
                sb.append("VALUES(?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?) ");
                db = this.getWritableDatabase();
                db.execSQL(sb.toString(), new Object[]{Integer.parseInt(inObject.getString("no")), inObject.getString("title"), inObject.getString("startDate"), inObject.getString("startDateLunar"), inObject.getString("startTime"),
                        inObject.getString("endDate"), inObject.getString("endDateLunar"), inObject.getString("endTime"), inObject.getString("dateGubun"), inObject.getString("periodOpt1"),
                        Integer.parseInt(inObject.getString("periodOpt2")), inObject.getString("periodOpt3"), Integer.parseInt(inObject.getString("selWeek")), Integer.parseInt(inObject.getString("selWeekOrder")), inObject.getString("selWeekStr"), inObject.getString("alarm")});
            } else {
                // Rewrites every column except the key. "no" is bound last to fill the WHERE
                // placeholder.
                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE plan_info SET ");
                sb.append("plan_title=?, plan_start_date=?, plan_start_date_lunar=?, plan_start_time=?, ");
                sb.append("plan_end_date=?, plan_end_date_lunar=?, plan_end_time=?, plan_date_gubun=?, plan_period_opt1=?, ");
                sb.append("plan_period_opt2=?, plan_period_opt3=?, plan_sel_week=?, plan_sel_week_order=?, plan_sel_week_str=?, plan_alarm=? ");
                sb.append("WHERE plan_no=? ");
                db = this.getWritableDatabase();
                db.execSQL(sb.toString(), new Object[]{inObject.getString("title"), inObject.getString("startDate"), inObject.getString("startDateLunar"), inObject.getString("startTime"),
                        inObject.getString("endDate"), inObject.getString("endDateLunar"), inObject.getString("endTime"), inObject.getString("dateGubun"), inObject.getString("periodOpt1"),
                        Integer.parseInt(inObject.getString("periodOpt2")), inObject.getString("periodOpt3"), Integer.parseInt(inObject.getString("selWeek")), Integer.parseInt(inObject.getString("selWeekOrder")), inObject.getString("selWeekStr"), inObject.getString("alarm"),
                        Integer.parseInt(inObject.getString("no"))});
            }
        } catch (Exception e) {
            // Any JSON, number or SQL error is printed and swallowed, so the caller gets no sign
            // of failure.
            e.printStackTrace();
        }
    }

    /**
     * The number is bound as text, and column affinity matches it as in the lookup above. An
     * unknown number deletes nothing and raises no error.
     */
    public void deleteAlarmRecord(String no) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM plan_info WHERE plan_no=?", new Object[]{no});
    }
}
