/*
 * Converts between bytes and base64 text using the 64-symbol table, and between SWT image data and
 * that text. Image encoding saves the image through an ImageLoader into an in-memory stream, then
 * base64-encodes those bytes; decoding reverses this and returns null instead of throwing on any
 * failure. The byte-level encoder and decoder read a prefix of the given array, clamped to its
 * length, and return null for null or empty input.
 */
package jp.quadevex.concierge.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Utility functions for base64 encode/decode
 *
 */
public class Base64 {

	/// Base64 encode table
	private static final String converttable ="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";




/**
 * Convert image data to string by base64 encoding.
 * @param imagedata Source image data
 * @return Encoded string
 */
public static String encode(ImageData imagedata) {
	ImageLoader imgldr = new ImageLoader();
	imgldr.data = new ImageData[]{imagedata};
	ByteArrayOutputStream imgstream = new ByteArrayOutputStream();
	// OS type 1 saves with image format 3, every other OS with image format 0.
	if (SystemUtil.GetOSType()==SystemUtil.MACOSX)
		imgldr.save(imgstream,3);
	else
		imgldr.save(imgstream,0);
	// The saved image bytes are passed in full, so srcLength equals the array length.
	ByteArrayOutputStream baos = encodeToByteArrayOutputStream(imgstream.toByteArray(),imgstream.toByteArray().length);
	if (baos!=null) 
		return baos.toString();
	return null;
}
/**
 * Convert base64 encoded string to image data.
 * @param string Encoded string
 * @return Result image data (Retrun null, if failed)
 */
public static ImageData decode(String string) {
	// Any exception leads to the null return below, including a null string, or a null stream from
	// input whose length is not a multiple of four.
	try {
		ByteArrayOutputStream baos = decodeToByteArrayOutputStream(string.getBytes(),string.getBytes().length);
		byte[] decodedata = baos.toByteArray();
		if (decodedata==null) 
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(decodedata);
		ImageLoader imgldr = new ImageLoader();
		ImageData[] imgdata = imgldr.load(bais);
		if (imgdata.length<=0)
			return null;
	    String osname = System.getProperty("os.name");
	    // On Mac OS, the first image's palette masks and shifts are overwritten with fixed values
	    // before it is returned.
	    if (osname.startsWith("Mac OS")!=false) {
			imgdata[0].palette.blueMask=255;
			imgdata[0].palette.greenMask=65280;
			imgdata[0].palette.redMask=16711680;
			imgdata[0].palette.blueShift=0;
			imgdata[0].palette.greenShift=-8;
			imgdata[0].palette.redShift=-16;
	    }
		// Only the first image loaded is returned; any further images in the data are ignored.
		return imgdata[0];
	} catch (Exception ex) {
		return null;
	}
}
public static String encodeToString(byte[] srcData, int srcLength){
	ByteArrayOutputStream baos = encodeToByteArrayOutputStream(srcData, srcLength);
	if (baos!=null) 
		return baos.toString();
	return null;
}
public static ByteArrayOutputStream encodeToByteArrayOutputStream(byte[] srcData, int srcLength){
	
	if (srcData==null)
	    return null;
	if (srcData.length==0)
	    return null;
	
	try {
		if (srcLength>srcData.length)
			srcLength = srcData.length;
		// Bytes are encoded in groups of three, each giving four symbols, and the remainder is
		// padded. For 5 bytes, srcAmari is 2 and length is 3: one full group gives 4 symbols, then
		// the last two bytes give 3 symbols plus one '=', 8 in all.
		int srcAmari = srcLength%3;
		int length = srcLength - srcAmari;		

		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(baos);
	    
		// Each table entry becomes one byte here, so indexing by a 6-bit value writes one output
		// byte per symbol.
		byte[] ct = converttable.getBytes("SJIS");
	
		int i, val=0;
		// Each pass packs three bytes into a 24-bit value and writes its four 6-bit fields,
		// highest first.
		for (i = 0; i < length ; i+=3) {
			val = 0x00;
			val = srcData[i] & 0xff;
		    val <<= 8;
		    val |= srcData[i+1] & 0xff;
		    val <<= 8;
		    val |= srcData[i+2] &0xff;
		    out.writeByte(ct[(val>>18) & 0x3f]);
		    out.writeByte(ct[(val>>12) & 0x3f]);
		    out.writeByte(ct[(val>>6)  & 0x3f]);
		    out.writeByte(ct[val & 0x3f]);
		}
		// After the loop, i points at the first leftover byte.
		if (srcAmari==1) {
		    val = 0x00;
		    val = srcData[i] & 0xff;
		    val <<= 8;
		    val |= 0;
		    val <<= 8;
		    val |= 0;
		    out.writeByte(ct[(val>>18) & 0x3f]);
		    out.writeByte(ct[(val>>12) & 0x3f]);
		    out.writeByte('=');
		    out.writeByte('=');
		} else if (srcAmari==2) {
		    val = 0x00;
		    val = srcData[i] & 0xff;
		    val <<= 8;
		    val |= srcData[i+1] & 0xff;
		    val <<= 8;
		    val |= 0;
		    out.writeByte(ct[(val>>18) & 0x3f]);
		    out.writeByte(ct[(val>>12) & 0x3f]);
		    out.writeByte(ct[(val>>6)  & 0x3f]);
		    out.writeByte('=');
		}
		return baos;
	} catch (Exception ex) {
	    return null;
	}
}
public static ByteArrayOutputStream decodeToByteArrayOutputStream(byte[] srcData, int srcLength){
	if (srcData==null)
	    return null;
	if (srcData.length==0)
	    return null;
	
	try {
		
		if (srcLength>srcData.length)
			srcLength = srcData.length;
	
		// Input must be a whole number of four-symbol groups; otherwise null is returned.
		int srcAmari = srcLength%4;
		if (srcAmari!=0)
		    return null;
		
		int val=0,x=0;
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(baos);
	
		for (int i = 0; i < srcLength ; i+=4) {
		    val = 0x00;
			x = srcData[i];
		    val |= converttable.indexOf(x)<<18;
		
		    x = srcData[i+1];
		    val |= converttable.indexOf(x)<<12;
		
		    x = srcData[i+2];
		    // An '=' in the third or fourth slot ends the group early: two real symbols yield one
		    // byte, and three yield two.
		    if (x != '=') {
		        val |= converttable.indexOf(x)<<6;
		
		        x = srcData[i+3];
		        if (x != '=') {
		        	val |= converttable.indexOf(x);
		        	out.writeByte((byte)((val>>16)&0xff));
		        	out.writeByte((byte)((val>>8)&0xff));
		        	out.writeByte((byte)((val)&0xff));
		        } else {
		        	out.writeByte((byte)((val>>16)&0xff));
		        	out.writeByte((byte)((val>>8)&0xff));
		        }
		    } else {
		    	out.writeByte((byte)((val>>16)&0xff));
				// With '=' in the third slot, a second byte is written only when its bits are
				// nonzero.
				if ((byte)((val>>8)&0xff)!=0)
					out.writeByte((byte)((val>>8)&0xff));
		    }
		}
		return baos;
	} catch (Exception ex) {
	    return null;
	}
}
}
