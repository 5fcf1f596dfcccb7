/*
 * Mutable value holder describing one analog stick as an X and a Y axis, each with an axis id,
 * maximum, minimum and flat (dead-zone) value.
 */
package com.ixrilia.zc.hid.android;

public class HidJoystick {
	
	private int xaxisId_ ;
	private int yaxisId_ ;
	
	private float maxX_;
	private float minX_;
	private float flatX_;
	
	private float maxY_;
	private float minY_;
	private float flatY_;

	/**
	 * Parameters come per axis in the order id, max, min, flat, with X first and then Y; max comes
	 * before min.
	 */
	public HidJoystick(int xaxisId, float maxX, float minX,
			float flatX, int yaxisId, float maxY, float minY,
			float flatY) {
		super();
		this.xaxisId_ = xaxisId;
		this.yaxisId_ = yaxisId;
		this.maxX_ = maxX;
		this.minX_ = minX;
		this.flatX_ = flatX;
		this.maxY_ = maxY;
		this.minY_ = minY;
		this.flatY_ = flatY;
	}
	
	/**
	 * An axis id of -1 marks an axis not yet set; its ranges stay 0.0f until setXaxisInfo or
	 * setYaxisInfo is called.
	 */
	public HidJoystick(){
		xaxisId_ =
		yaxisId_ = -1;
	}
	
	public void setXaxisInfo(int xaxisId, float maxX, float minX,
			float flatX){
		xaxisId_ = xaxisId;
		maxX_ = maxX;
		minX_ = minX;
		flatX_ = flatX;
	}
	
	public void setYaxisInfo( int yaxisId, float maxY, float minY,
			float flatY){
		
		yaxisId_ = yaxisId;
		maxY_ = maxY;
		minY_ = minY;
		flatY_ = flatY;
	}
	
	public int getXaxisId() {
		return xaxisId_;
	}


	public int getYaxisId() {
		return yaxisId_;
	}


	public float getMaxX() {
		return maxX_;
	}


	public float getMinX() {
		return minX_;
	}


	public float getFlatX() {
		return flatX_;
	}


	public float getMaxY() {
		return maxY_;
	}


	public float getMinY() {
		return minY_;
	}


	public float getFlatY() {
		return flatY_;
	}
}
