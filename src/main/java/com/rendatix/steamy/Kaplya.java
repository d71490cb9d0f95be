/*
 * A single drop sliding over frost. move turns a tilt reading into a step whose length grows with
 * the cube of the tilt, a random factor and the drop's size, and it slows on frost still opaque in
 * FrozenWindowShow.myBitmapIce2. Along its track, drawBresenhamLine stamps transparent squares
 * into that bitmap. The drop grows while it is on frost and shrinks on cleared glass. draw then
 * clears a square under the drop on one canvas and paints FrozenWindowShow.kapl1 on the other,
 * stretched along its faster axis, consuming the speeds that move set, so move should come before
 * draw each frame.
 */
package com.rendatix.steamy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.Random;

public class Kaplya{

	/**
	 * These defaults are overwritten by the constructor.
	 */
	float curPosX=180,curPosY=180, mX=320, mY=480;
	float curSize = 1;
	float speedX = 0;
	float speedY = 0;
	public Kaplya(float touchX, float touchY,float size, float maxX, float maxY)
	{
		// Clamps the start into 0..maxX: with maxX 320, a touch at 400 becomes 320 and one at -5
		// becomes 0.
		if(touchX>maxX) curPosX=maxX;else if(touchX<0) curPosX=0;else curPosX=touchX;
		if(touchY>maxY) curPosY=maxY;else if(touchY<0) curPosY=0;else curPosY=touchY;
		mX=maxX;
		mY=maxY;
		curSize=size;
	}
	public int getX(){return (int)curPosX;}
	public int getY(){return (int)curPosY;}
	public void setX(int x){
		curPosX = x;
	}
	public void setY(int y){
		curPosY = y;
	}
	
	public void setSize(float size){curSize=size;}
	public float getSize(){return curSize;}
	
	/**
	 * Tilt input. When vert is false, x is taken from _y, negated unless _x is negative, and y is
	 * the size of _x, so the drop always runs toward the lower long side.
	 */
	public void move(float _x, float _y, float _z, boolean vert){
		float x = 0;
		float y = 0;
		Random rnd = new Random();
		if(vert){
			x= _x;
			y= _y;
		}else{
			// Example: _x=4 and _y=2 give x=-2 and y=4.
			if(_x<0) x= _y; else x= -_y;
			if(_x<0) y= -_x; else y= _x;
		}
		speedX = Math.abs(x);
		speedY = Math.abs(y);
		float rand = rnd.nextFloat();
		float  newcurPosX;
		float  newcurPosY;
		int pix = 0;
		// Cubing keeps the sign and makes small tilts nearly still: x=2, rand 0.5 and size 5 give
		// a probe step of 4 pixels. This probe only picks the pixel to test; the real step is
		// recomputed below.
		newcurPosX=curPosX-x*x*x*rand*curSize/5;
		newcurPosY=curPosY+y*y*y*rand*curSize/5;			
		// slow down on ice that is still opaque at the target point
		if(newcurPosX>0 && newcurPosX<mX && newcurPosY>0 && newcurPosY<mY) pix=FrozenWindowShow.myBitmapIce2.getPixel((int)newcurPosX, (int)newcurPosY);
		pix=Color.alpha(pix);
		// Alpha above 20 out of 255 counts as frost: the probe step of 4 becomes 0.2 pixels on
		// frost and about 0.67 on cleared glass.
		if(pix>20){
			newcurPosX=curPosX-x*x*x*rand*curSize/100;
			newcurPosY=curPosY+y*y*y*rand*curSize/100;
		}else{
			newcurPosX=curPosX-x*x*x*rand*curSize/30;
			newcurPosY=curPosY+y*y*y*rand*curSize/30;
		}
		drawBresenhamLine(curPosX,curPosY,newcurPosX,newcurPosY);
		curPosX=newcurPosX;
		curPosY=newcurPosY;
		if(pix>20){			
			// Size stays between about 1 and 15: x+y=10 adds 0.04 per call on frost.
			// Opposite-signed tilts cancel in the sum.
			if(curSize<15) curSize =curSize+(0.04f*Math.abs(x+y)/10);
		}else{			
			if(curSize>1) curSize =curSize-(0.02f*Math.abs(x+y)/10);
		}		
	}
	public void draw(Canvas canvas, Canvas c){
		
		// The slower axis is subtracted from the faster one before it is zeroed. For example,
		// speeds of 3 and 5 become 0 and 2. The drop stretches along the faster axis only, by how
		// much faster it is.
		if(speedX<speedY){speedY=speedY-speedX; speedX=0;}else{speedX=speedX-speedY; speedY=0;}
		Rect dst = new Rect( (int)(curPosX-curSize-speedX) ,
    			(int)(curPosY-curSize-speedY), (int)(curPosX+curSize+speedX),(int)(curPosY+curSize+speedY));
		Paint paint1 = new Paint();
    	paint1.setFilterBitmap(false);
    	paint1.setStyle(Paint.Style.FILL);
    	// DST_IN with paint alpha 0 multiplies the destination by zero alpha, clearing every pixel
    	// of canvas inside dst.
    	paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    	paint1.setAlpha(0);
    	canvas.drawBitmap(FrozenWindowShow.podkapl, null, dst, paint1);

		// The drop image is shifted left by gOffset/5 and stretched by only half the speed.
		Rect dst2 = new Rect( (int)(curPosX-FrozenWindowShow.gOffset/5-curSize-speedX/2) ,
    			(int)(curPosY-curSize-speedY/2), (int)(curPosX-FrozenWindowShow.gOffset/5+curSize+speedX/2),(int)(curPosY+curSize+speedY/2));
		Paint paint = new Paint();
    	paint.setFilterBitmap(true);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setAlpha(224);    	
    	c.drawBitmap(FrozenWindowShow.kapl1, null, dst2, paint);   	
	}
	
	/**
	 * Jumps without clamping or drawing a track; "+" grows the drop by 0.1 while it is below 15,
	 * and any other string shrinks it by 0.05 while it is above 1.
	 */
	public void startPos(float touchX, float touchY,String par){
		curPosX=touchX;
		curPosY=touchY;
		if(par.equals("+"))
		{
			if(curSize<15) curSize=curSize+0.1f;
		}else{
			if(curSize>1) curSize=curSize-0.05f;
		}		
	}
	private int sign(int x)
	{
	    return x > 0 ? 1 : x < 0 ? -1 : 0;
	}
	/**
	 * Integer Bresenham walk from the truncated start toward the end, stamping a transparent
	 * square of half-side curSize into myBitmapIce2 every curSize/4 steps; curSize 8 stamps every
	 * second pixel. The counter restarts on each call, so the start point is stamped only when
	 * curSize is at most 4.
	 */
	public void drawBresenhamLine(float curPosX2, float curPosY2, float newcurPosX, float newcurPosY){
		 int x, y, t, dx, dy, incx, incy, pdx, pdy, ddx, ddy, deltaslow, deltafast, err, des;
         des = 0;
		    // The difference is truncated, so a move under one pixel gives dx=dy=0 and the loop
		    // does not run.
		    dx = (int)(newcurPosX - curPosX2);
		    dy = (int)(newcurPosY - curPosY2);
		 
		    incx = sign(dx);
		    incy = sign(dy);
		 
		    if(dx < 0) dx = -dx;
		    if(dy < 0) dy = -dy;
		 
		    // The axis with the larger delta advances every step; err decides when the slower axis
		    // also steps.
		    if (dx>dy)
		    {
		        pdx=incx; pdy=0;
		        ddx=incx; ddy=incy;
		        deltaslow=dy; deltafast=dx;
		    }
		    else
		    {
		        pdx=0; pdy=incy;
		        ddx=incx; ddy=incy;
		        deltaslow=dx; deltafast=dy;
		    }
		 
		    x=(int)curPosX2;
		    y=(int)curPosY2;
		    err=deltafast/2;
		    des++;
		    // clear the ice along the track every curSize/4 steps
		    if(des>=curSize/4){
		    	Canvas canvas = new Canvas(FrozenWindowShow.myBitmapIce2);
		    	Paint paint1 = new Paint();
		    	paint1.setFilterBitmap(false);
		    	paint1.setStyle(Paint.Style.FILL);
		    	paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		    	paint1.setAlpha(0);
				Rect dst1 = new Rect( (int)(x-curSize) ,
		    			(int)(y-curSize), (int)(x+curSize),(int)(y+curSize));
		    	canvas.drawBitmap(FrozenWindowShow.podkapl, null, dst1, paint1);
		    	des=0;
		    }
		    
		    for(t=0; t<deltafast; ++t)
		    {
		        err-=deltaslow;
		        if(err<0)
		        {
		            err+=deltafast;
		            x+=ddx;
		            y+=ddy;
		        }
		        else
		        {
		            x+=pdx;
		            y+=pdy;
		        }
			    des++;
			    if(des>=curSize/4){
			    	Canvas canvas = new Canvas(FrozenWindowShow.myBitmapIce2);
			    	Paint paint1 = new Paint();
			    	paint1.setFilterBitmap(false);
			    	paint1.setStyle(Paint.Style.FILL);
			    	paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			    	paint1.setAlpha(0);
					Rect dst1 = new Rect( (int)(x-curSize) ,
			    			(int)(y-curSize), (int)(x+curSize),(int)(y+curSize));
			    	canvas.drawBitmap(FrozenWindowShow.podkapl, null, dst1, paint1);
			    	des=0;
			    }
		    }
	}
}
