/*
 * Serializable record of one call entry, holding userid, type, timestamp, call_duration,
 * call_status and call_isoffering, with a copy constructor that builds a new entry from an
 * existing one.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class CallData implements Serializable {
    public long sl;
    public String userid;
    public int type;
    public long timestamp;
    public long call_duration;
    public int call_status;
    public int call_isoffering;
    public CallData(){}
    public CallData(CallData callData){
        this.userid = callData.userid;
        this.type = callData.type;
        this.timestamp = callData.timestamp;
        this.call_duration = callData.call_duration;
        this.call_status = callData.call_status;
        this.call_isoffering = callData.call_isoffering;

    }
}
