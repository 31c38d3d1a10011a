/*
 * Draws one text label over a filled rectangle at a geographic point on an osmdroid map. The
 * screen position is recomputed from the map projection on every draw, so the label follows
 * panning and zooming. setText and setPoint only replace fields, and the change shows at the next
 * draw.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.torvalix.xlapp.utils.DensityUtil;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class TextOverlay extends Overlay{
	String text;		//显示文本
	GeoPoint pt;			//显示文本的坐标
	float fontSize;		//文本大小			 	
	Paint paintText;   //画笔
	Paint paintBg;   //背景色画笔


	/**
	 * 构造函数
	 * @param ctx
	 * @param text
	 * @param pt
	 */
	public TextOverlay(Context ctx,String text,GeoPoint pt) {
		super(ctx);
		this.text=text;
		this.pt=pt;
		// The same fontSize value sets the paint's text size and the height of the background
		// rectangle in draw.
		this.fontSize= DensityUtil.dip2px(14);		//默认的文字大小
		//==设置文字画笔
		paintText=new Paint();
		paintText.setAntiAlias(true);
		paintText.setColor(Color.WHITE);
		paintText.setTextSize(fontSize);

		//==设置背景色画笔
		paintBg=new Paint();
		paintBg.setAntiAlias(true);
		paintBg.setColor(0xAA33A200);

	}

	/**
	 * 更新文本
	 * @param text
	 */
	public void setText(String text){
		this.text=text;
	}

	/**
	 * 更新位置
	 * @param pt
	 */
	public void setPoint(GeoPoint pt) {
		this.pt=pt;
	}

	@Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {
		canvas.save();
		Projection pj =osmv.getProjection();//获取当前地图投影
		Point curScreenCoords =pj.toPixels(pt, null); //将地图的位置转换成屏幕上显示的位置

		float tw=paintText.measureText(text);   //得到文本的长度

		// The rectangle's width is the measured text width, centred on the point's x. For example,
		// x=200 and tw=60 give left 170 and right 230. Its top and bottom sit below the point by
		// fixed pixel offsets.
		canvas.drawRect(curScreenCoords.x-tw/2-0,
				curScreenCoords.y-fontSize/2+16,
				curScreenCoords.x+tw/2+0,
				curScreenCoords.y+fontSize/2+26, paintBg);   //绘制背景色
		canvas.drawText(text, 
				curScreenCoords.x-tw/2,
				curScreenCoords.y+30, paintText);

		canvas.restore();
	}

}
