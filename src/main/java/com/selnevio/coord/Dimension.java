/*
 * Screen size in pixels, read by Coordinate to derive its scale.
 */
package com.selnevio.coord;

public class Dimension
{
	public int width, height;
}
