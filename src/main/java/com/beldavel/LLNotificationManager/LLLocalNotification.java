/*
 * Holds the data for one scheduled notification: external id, icon name, title, text and fire
 * date. The integer id is derived from the external id's hashCode in both the constructor and
 * setExternalId, so the two stay in step. LLNotificationManager uses that id as the alarm's
 * PendingIntent request code and as the id of the posted notification.
 */
package com.beldavel.LLNotificationManager;

import java.util.Date;

public class LLLocalNotification {
    private int _id;
    private String _externalId;
    private String _iconName;
    private String _title;
    private String _text;
    private Date _date;

    LLLocalNotification(String externalId, String iconName, String title, String text, Date date) {
        _externalId = externalId;
        _iconName = iconName;
        _title = title;
        _text = text;
        _date = date;
        // A null externalId throws NullPointerException here. Equal external id strings always
        // give the same id.
        _id = _externalId.hashCode();
    }

    public Date getDate() {
        return _date;
    }

    public String getExternalId() {
        return _externalId;
    }

    public String getIconName() {
        return _iconName;
    }

    public int getId() {
        return _id;
    }

    public String getText() {
        return _text;
    }

    public String getTitle() {
        return _title;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public void setExternalId(String externalId) {
        _externalId = externalId;
        // The id is recomputed so that it keeps matching the new external id.
        _id = _externalId.hashCode();
    }

    public void setIconName(String iconName) {
        _iconName = iconName;
    }

    public void setText(String text) {
        _text = text;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
