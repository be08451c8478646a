/*
 * Holds one plan's fields as a mutable bean with getters and setters and no logic or validation.
 * Every field starts with a non-null default, so a new instance returns no null until a setter
 * stores one.
 */
package com.selrelio.mdiary;

public class PlanInfoModel {
    /**
     * The -1 default tells an instance whose number was never set apart from any non-negative
     * number.
     */
    private int planNo = -1;
    /**
     * Date and time fields default to empty strings rather than null. No format is enforced here,
     * so the code that fills them and the code that reads them must agree on one.
     */
    private String planTitle = "";
    private String planStartDate = "";
    private String planStartDateLunar = "";
    private String planStartTime = "";
    private String planEndDate = "";
    private String planEndDateLunar = "";
    private String planEndTime = "";
    /**
     * Defaults to "solar", and the setter accepts any string.
     */
    private String planDateGubun = "solar";
    private String planPeriodOpt1 = "";
    /**
     * Defaults to 1, while the other numeric options default to 0.
     */
    private int planPeriodOpt2 = 1;
    private String planPeriodOpt3 = "";
    private int planSelWeek = 0;
    private int planSelWeekOrder = 0;
    /**
     * Defaults to a seven-character string that this class never interprets.
     */
    private String planSelWeekStr = "1000000";
    /**
     * Defaults to "none".
     */
    private String planAlarm = "none";

    /**
     * Each getter and setter below stores or returns the field as is, with no range or null
     * checks.
     */
    public int getPlanNo() {
        return planNo;
    }

    public void setPlanNo(int planNo) {
        this.planNo = planNo;
    }

    public String getPlanTitle() {
        return planTitle;
    }

    public void setPlanTitle(String planTitle) {
        this.planTitle = planTitle;
    }

    public String getPlanStartDate() {
        return planStartDate;
    }

    public void setPlanStartDate(String planStartDate) {
        this.planStartDate = planStartDate;
    }

    public String getPlanStartDateLunar() {
        return planStartDateLunar;
    }

    public void setPlanStartDateLunar(String planStartDateLunar) {
        this.planStartDateLunar = planStartDateLunar;
    }

    public String getPlanStartTime() {
        return planStartTime;
    }

    public void setPlanStartTime(String planStartTime) {
        this.planStartTime = planStartTime;
    }

    public String getPlanEndDate() {
        return planEndDate;
    }

    public void setPlanEndDate(String planEndDate) {
        this.planEndDate = planEndDate;
    }

    public String getPlanEndDateLunar() {
        return planEndDateLunar;
    }

    public void setPlanEndDateLunar(String planEndDateLunar) {
        this.planEndDateLunar = planEndDateLunar;
    }

    public String getPlanEndTime() {
        return planEndTime;
    }

    public void setPlanEndTime(String planEndTime) {
        this.planEndTime = planEndTime;
    }

    public String getPlanDateGubun() {
        return planDateGubun;
    }

    public void setPlanDateGubun(String planDateGubun) {
        this.planDateGubun = planDateGubun;
    }

    public String getPlanPeriodOpt1() {
        return planPeriodOpt1;
    }

    public void setPlanPeriodOpt1(String planPeriodOpt1) {
        this.planPeriodOpt1 = planPeriodOpt1;
    }

    public int getPlanPeriodOpt2() {
        return planPeriodOpt2;
    }

    public void setPlanPeriodOpt2(int planPeriodOpt2) {
        this.planPeriodOpt2 = planPeriodOpt2;
    }

    public String getPlanPeriodOpt3() {
        return planPeriodOpt3;
    }

    public void setPlanPeriodOpt3(String planPeriodOpt3) {
        this.planPeriodOpt3 = planPeriodOpt3;
    }

    public int getPlanSelWeek() {
        return planSelWeek;
    }

    public void setPlanSelWeek(int planSelWeek) {
        this.planSelWeek = planSelWeek;
    }

    public int getPlanSelWeekOrder() {
        return planSelWeekOrder;
    }

    public void setPlanSelWeekOrder(int planSelWeekOrder) {
        this.planSelWeekOrder = planSelWeekOrder;
    }

    public String getPlanSelWeekStr() {
        return planSelWeekStr;
    }

    public void setPlanSelWeekStr(String planSelWeekStr) {
        this.planSelWeekStr = planSelWeekStr;
    }

    public String getPlanAlarm() {
        return planAlarm;
    }

    public void setPlanAlarm(String planAlarm) {
        this.planAlarm = planAlarm;
    }
}
