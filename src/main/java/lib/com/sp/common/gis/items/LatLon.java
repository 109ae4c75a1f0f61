/*
 * Mutable coordinate pair holding longitude in x and latitude in y, so the constructor takes
 * longitude first.
 */
package lib.com.sp.common.gis.items;

public final class LatLon {
	
	private double x;
	private double y;
	
	public LatLon(double aX, double aY)
	{
		x = aX;
		y = aY;
	}
	
	public final double getLongitude()
	{
		return x;
	}
	
	public final void setLongitude(double aX){
		x = aX;
	}
	
	public final double getLatitude()
	{
		return y;
	}
	
	public final void setLatitude(double aY){
		y = aY;
	}
}
