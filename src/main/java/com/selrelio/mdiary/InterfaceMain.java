/*
 * Host-activity services for the fragments: the user number and alarm switching.
 */
package com.selrelio.mdiary;

public interface InterfaceMain {
    public String getUserNo();
    public void setAlarm();
    public void cancelAlarm();
}
