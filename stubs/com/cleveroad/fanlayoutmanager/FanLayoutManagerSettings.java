// Stand-in for FanLayoutManager's FanLayoutManagerSettings: card size and fan shape.
package com.cleveroad.fanlayoutmanager;

import android.content.Context;

public class FanLayoutManagerSettings {
    final float viewWidthPx;
    final float viewHeightPx;
    final boolean fanRadius;
    final float angleItemBounce;

    private FanLayoutManagerSettings(Builder builder) {
        viewWidthPx = builder.viewWidthDp * builder.density;
        viewHeightPx = builder.viewHeightDp * builder.density;
        fanRadius = builder.fanRadius;
        angleItemBounce = builder.angleItemBounce;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final float density;
        private float viewWidthDp = 120;
        private float viewHeightDp = 160;
        private boolean fanRadius;
        private float angleItemBounce = 5f;

        private Builder(Context context) {
            density = context.getResources().getDisplayMetrics().density;
        }

        public Builder withViewWidthDp(float viewWidthDp) {
            this.viewWidthDp = viewWidthDp;
            return this;
        }

        public Builder withViewHeightDp(float viewHeightDp) {
            this.viewHeightDp = viewHeightDp;
            return this;
        }

        /** With a fan radius the cards lean more the further they are from the middle. */
        public Builder withFanRadius(boolean fanRadius) {
            this.fanRadius = fanRadius;
            return this;
        }

        /** Degrees each card leans per card's width away from the middle. */
        public Builder withAngleItemBounce(float angleItemBounce) {
            this.angleItemBounce = angleItemBounce;
            return this;
        }

        public FanLayoutManagerSettings build() {
            return new FanLayoutManagerSettings(this);
        }
    }
}
