/*
 * Serializable pairing of a user id with an integer member type.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class GroupMemberData implements Serializable {
    public String userid;
    public int member_type;
}
