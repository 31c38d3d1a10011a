/*
 * Extends osmdroid's itemized icon overlay to draw a text label on a background drawable beside
 * each item's icon when showText is set. draw lets the superclass paint the icons, then projects
 * each item to screen pixels and calls onDrawItemLabel, which undoes the canvas scale so labels
 * keep a fixed size. The label text is the content of the MyOverlayItem wrapped by each item, so
 * every item in the list must be a MapOverlayItem. The fixed dp offsets are converted to pixels
 * once, in the constructor.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.utils.DensityUtil;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
	
	private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();
    private final Rect mRect = new Rect();
	
    Paint paintText;
    Paint paintBg;
    Context ctx;
    float fontSize;
    Drawable drawable;
    boolean showText;

	/**
	 * Pixel values of 10, 5, 20, 50 and 15 dp, converted once so drawing does no density
	 * conversion.
	 */
	private int d10 = 0;
	private int d5 = 0;
	private int d20 = 0;
	private int d50 = 0;
	private int d15 = 0;
    
	public MapItemizedIconOverlay(Context pContext, List<Item> pList,
			OnItemGestureListener<Item> pOnItemGestureListener) {
		super(pContext, pList, pOnItemGestureListener);
		ctx = pContext;
		drawable = ctx.getResources().getDrawable(R.drawable.map_nick_name_bg);
		fontSize = (float) DensityUtil.dip2px(12.f);
		d5 = DensityUtil.dip2px(5.f);
		d10 = DensityUtil.dip2px(10.f);
		d20 = DensityUtil.dip2px(20.f);
		d50 = DensityUtil.dip2px(50.f);
		d15 = DensityUtil.dip2px(15.f);
		
		paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(fontSize);
        
        paintBg = new Paint();
        paintBg.setAntiAlias(true);
        paintBg.setColor(0x33FFFF00);
	}
	
	public boolean isShowText() {
		return showText;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}



	// ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        super.draw(canvas, mapView, shadow);
        // Labels stay off until setShowText(true) is called.
        if (showText) {
            final Projection pj = mapView.getProjection();
            // Walks from the last item to the first, so item 0's label is painted last and lies on
            // top where labels overlap.
            for (int i = size() - 1; i >= 0; i--) {
                final Item item = getItem(i);
                if (item != null) {
                    // A new Point for each item; toPixels writes the item's screen position into
                    // it.
                    final Point mCurScreenCoords =  new Point();
                    pj.toPixels(item.getPoint(), mCurScreenCoords);
                    onDrawItemLabel(canvas,item, mCurScreenCoords, 0.0f);
                }
            }

        }

    }
    //aMapOrientation=0 so ignored use with care...
    protected void onDrawItemLabel(final Canvas canvas,  final Item item, final Point curScreenCoords, final float aMapOrientation) {
    	
    	// Throws ClassCastException for any item that is not a MapOverlayItem.
    	MapOverlayItem oitem = (MapOverlayItem) item;
    	
    	//get the current scale
        canvas.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);
        final float scaleX = (float)Math.sqrt((mMatrixValues[Matrix.MSCALE_X] * mMatrixValues[Matrix.MSCALE_X]) +
                (mMatrixValues[Matrix.MSKEW_Y] * mMatrixValues[Matrix.MSKEW_Y]));
        final float scaleY = (float)Math.sqrt((mMatrixValues[Matrix.MSCALE_Y] * mMatrixValues[Matrix.MSCALE_Y]) +
                (mMatrixValues[Matrix.MSKEW_X] * mMatrixValues[Matrix.MSKEW_X]));
        
        
    	final int x = curScreenCoords.x;
        final int y = curScreenCoords.y;

        canvas.save();
        // Undoes the canvas scale around the item's point, so the label size stays the same while
        // the map zooms.
        canvas.scale(1f/scaleX, 1f/scaleY, x, y);
        
        String text = oitem.getItem().content;
        // A missing content string becomes an empty label, so only the background is drawn.
        if(text == null){
        	text = "";
        }
        float tw = paintText.measureText(text);
        int harf = (int) (tw/2);
        // The cast binds before the division, so a font size of 24.0 gives 24 / 2 = 12, and 25.0
        // also gives 12.
        int fontHarf = (int) fontSize/2;
        
        // Background box around a text origin at (0, 0): text width 60, font 24 px, d5 10 and d10
        // 20 give harf 30, fontHarf 12 and a rect of (-50, -22, 40, 22), with more padding on the
        // left than on the right.
        mRect.set(-harf - d10, -fontHarf - d5, d5+harf, d5 + fontHarf);
        
        // Shifts the box right by d50 and up by d20 from the item's point, so the label sits to
        // the upper right of the icon.
        drawable.setBounds(mRect.left + x + d50,mRect.top + y -d20, mRect.right + x + d50, mRect.bottom + y -d20);
        drawable.draw(canvas);
        
        // The text is centered on x + d50, the same offset as the box, with its baseline at y -
        // d15.
        canvas.drawText(text, x - tw/2 + d50, y - d15, paintText);
        
        canvas.restore();
		
	}
}
