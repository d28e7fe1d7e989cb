/*
 * Runs each three-byte group through a fixed 3×3 matrix, clamps each result to 0–255 and shifts it
 * down by 128 into a signed byte.
 */
package jp.quadevex.concierge.plugin.filters;

public class ImageUtils {
    public static byte[] convertICCToRGB(byte[] icc)
    {
    	byte[] rgb = new byte[icc.length];
    	for(int i = 0 ; i < icc.length ; i += 3)
    	{
    		int x = (int)icc[i];
    		int y = (int)icc[i+1];
    		int z = (int)icc[i+2];
    		double r = (3.24 * x) - (0.969 * y) + (0.056 * z);
    		double g = -(1.537 * x) + (1.876 * y) - (0.204 * z);
    		double b = -(0.499 * x) + (0.042 * y) + (1.057 * z);
    		if (r > 255) r = 255;
    		if (g > 255) g = 255;
    		if (b > 255) b = 255;
    		if (r < 0) r= 0;
    		if (g < 0) g= 0;
    		if (b < 0) b= 0;
    		// Example: x=100, y=z=0 gives r=324, clamped to 255 and stored as 127; g and b fall
    		// below zero and store -128.
    		rgb[i] = (byte)((int)(r - 128));
    		rgb[i+1] = (byte)((int)(g - 128));
    		rgb[i+2] = (byte)((int)(b - 128));
    	}
    	
    	return icc;
    }

}
