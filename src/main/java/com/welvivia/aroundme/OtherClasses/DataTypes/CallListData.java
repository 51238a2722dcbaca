/*
 * One call-list row that pairs a CallData with a UserWholeData and a missedCallQueue count. The
 * default constructor creates both parts empty, so a fresh row has no null members.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class CallListData implements Serializable {
    public CallData callData;
    public UserWholeData userData;
    public int missedCallQueue;
    public CallListData(){
        callData = new CallData();
        userData = new UserWholeData();
    }
    public void setCallData(CallData callData){
        this.callData = callData;
    }
}
