/*
 * Gives a view rounded corners by working on its canvas. Above KitKat it puts the view on a
 * hardware layer and paints the area between the canvas rectangle and the rounded rectangle with a
 * clearing paint, erasing the corners; on KitKat and below it uses a software layer and clips the
 * canvas to the rounded rectangle. The owner sets radii with setCornerRadii and calls
 * clipToRoundRect from its drawing code; radii start at zero, giving square corners.
 */
package com.welvivia.aroundme.Views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

public class RoundedCornerClipper {

    /**
     * Eight values, an x and a y radius per corner in the order top-left, top-right, bottom-right,
     * bottom-left, the layout Path.addRoundRect expects.
     */
    private final float[] radii = new float[8];
    private final Paint paint;
    private final Path outsidePath = new Path();
    private final Path roundRectPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedCornerClipper(View view) {
        if(isPreLollipop()) {
            // The layer type chosen here matches the branch clipToRoundRect takes, both decided by
            // isPreLollipop.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else{
            //We're using hardwareAccelerated mode
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // CLEAR makes every pixel under the path transparent, so the colour set above does not
        // show; the paint only erases.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
    public boolean isPreLollipop() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Bounds come from the canvas size on each call, and the reused path fields are reset before
     * they are rebuilt, so size changes are picked up.
     */
    public void clipToRoundRect(Canvas canvas) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        roundRectPath.reset();
	    roundRectPath.addRoundRect(bounds, radii, Path.Direction.CW);

        // The region erased here is only the four corner pieces left when the rounded rectangle is
        // subtracted from the full rectangle.
        if (!isPreLollipop()) {
            //Reset
            outsidePath.reset();

            //Rect around the window bounds
            outsidePath.addRect(bounds, Path.Direction.CW);

            //Get the Difference below
            outsidePath.op(roundRectPath, Path.Op.DIFFERENCE);

            // Clear outside to create rounded corners
            canvas.drawPath(outsidePath, paint);
        } else {
            roundRectPath.addRoundRect(bounds, radii, Path.Direction.CW);
            canvas.clipPath(roundRectPath);
        }
    }

    /**
     * Each corner gets equal x and y radii, so corners are circular. Example: setCornerRadii(16,
     * 16, 0, 0) rounds only the top two corners with 16-pixel arcs.
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii[0] = topLeft;
        radii[1] = topLeft;

	    radii[2] = topRight;
	    radii[3] = topRight;

        radii[4] = bottomRight;
        radii[5] = bottomRight;

        radii[6] = bottomLeft;
        radii[7] = bottomLeft;
    }
}
