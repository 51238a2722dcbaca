// Stand-in for com.takusemba.multisnaprecyclerview.SnapGravity (the multisnaprecyclerview library
// is not served): the edge of the RecyclerView that MultiSnapHelper lines items up with.
package com.takusemba.multisnaprecyclerview;

public enum SnapGravity {
    CENTER,
    START,
    END
}
