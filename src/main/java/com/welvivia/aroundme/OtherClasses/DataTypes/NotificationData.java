/*
 * Notification record that is not Serializable. seen_status defaults to 0, while status, rowId and
 * the coordinates stay null until set.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

public class NotificationData {
    public String userid, username, text;
    public Double latitude;
    public String location;
    public Double longitude;
    public int type;
    public String link, metaData;
    public String image = null;
    public Long rowId;
    public long timestamp;
    public Integer seen_status = 0, status;
}
