package com.dratetro.cps.filter;

import com.dratetro.cps.helper.Utils;

/**
 * A simple adaptive lowpass filter for up to three axes.
 */
public class AdaptiveLowpassFilter
{
	private double x,y;

	//lowpass filter temporal constant
	private double alpha;

	//adaptive lowpass filter constants
	// threshold for the lowpass filter to come out of adaptive mode
	private double threshold = 0.02;
	// scale parameter for filter sensitivity tuning
	private double scale = 3;

	private double z = 0;
	
	public void addX(double x)
	{
		double alpha = computeAlpha(x, this.y, this.z);
		this.x=x*alpha+this.x*(1-alpha);
	}
	
	public void addXY(double x, double y)
	{
		double alpha = computeAlpha(x, y, this.z);
		this.x=x*alpha+this.x*(1-alpha);
		this.y=y*alpha+this.y*(1-alpha);
	}
	
	public void addXYZ(double x, double y, double z)
	{
		double alpha = computeAlpha(x, y, z);
		this.x=x*alpha+this.x*(1-alpha);
		this.y=y*alpha+this.y*(1-alpha);
		this.z=z*alpha+this.z*(1-alpha);
	}
	
	public double getX()
	{
		return this.x;
	}
	
	public double getY()
	{
		return this.y;
	}
	
	public double getZ()
	{
		return this.z;
	}
	
	private double computeAlpha(double nx, double ny, double nz)
	{
		//detect an action and check for locked/adaptive low pass filter
		double d = Math.abs(Utils.norm(nx,ny,nz) - Utils.norm(x,y,z)); 

		// blend between alpha/scale and alpha depending on how far the change exceeds the threshold
		double t = Utils.clamp(d / threshold - 1, 0, 1);

		// When t is 0 this gives alpha/scale (alpha/3 by default). When t is 1 it gives the full
		// alpha.
		return (1 - t) * alpha / scale + t * alpha;
	}
	

	/**
	 * alpha = (1/f) / (1/dt + 1/f). For example, cutoffFreq 5 and deltaTime 0.1 give c = 0.2 and
	 * alpha = 0.2/10.2, about 0.0196.
	 */
	public AdaptiveLowpassFilter(double cutoffFreq, double deltaTime)
	{
		double c = 1. / cutoffFreq;
		alpha = c / (1. / deltaTime + c);
	}

}
