/*
 * Converts between bytes and Base64 text using the standard 64-character alphabet with '='
 * padding, plus a route for SWT images. encodeToByteArrayOutputStream does the byte-to-text work,
 * and the encode overloads turn its stream into a String. The image overload first saves the
 * ImageData to an in-memory ICO or BMP, depending on the OS type. decodeToImageData reverses this:
 * decodeToByteArrayOutputStream rebuilds the bytes and ImageLoader reads them. The two stream
 * methods and decodeToImageData catch errors and return null.
 */
package jp.quadevex.concierge.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Base64エンコーダ
 * 
 *
 */
public class Base64 {
  /**
   * Base64文字変換テーブル
   */
  private static final String converttable =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Base64エンコード
   * @param srcData 入力データ byte配列
   * @return Base64エンコードデータ文字列
   */
  public static String encode(byte[] srcData) {
    ByteArrayOutputStream baos = encodeToByteArrayOutputStream(srcData,
        srcData.length);

    if (baos != null) {
      return baos.toString();
    }

    return null;
  }

  /**
   * Base64エンコード
   * @param srcData 入力データ byte配列
   * @param srcLength 入力データ長
   * @return Base64エンコードデータ文字列
   */
  public static String encode(byte[] srcData, int srcLength) {
    ByteArrayOutputStream baos = encodeToByteArrayOutputStream(srcData,
        srcLength);

    if (baos != null) {
      return baos.toString();
    }

    return null;
  }

  /**
   * Base64エンコード
   * @param imagedata 画像データ ImageData
   * @return Base64エンコードデータ文字列
   */
  public static String encode(ImageData imagedata){
    ImageLoader imgldr = new ImageLoader();
    imgldr.data = new ImageData[] { imagedata };
    ByteArrayOutputStream imgstream = new ByteArrayOutputStream();
    // On Mac OS X the image is written as ICO, otherwise as BMP; decodeToImageData also treats Mac
    // OS X specially.
    if (SystemUtil.GetOSType() == SystemUtil.MACOSX){
      imgldr.save(imgstream, SWT.IMAGE_ICO);
    } else {
      imgldr.save(imgstream, SWT.IMAGE_BMP);
    }
    ByteArrayOutputStream baos = encodeToByteArrayOutputStream(imgstream
        .toByteArray(), imgstream.toByteArray().length);
    if (baos != null) {
      return baos.toString();
    }
    return null;
  }

  /**
   * Base64デコード
   * @param string Base64デコードデータ文字列
   * @return ImageData 画像データ
   */
  public static ImageData decodeToImageData(String string){
    try{
      // Base64 text is ASCII, so each character becomes one byte, which keeps the length a
      // multiple of 4 as the decoder requires.
      ByteArrayOutputStream baos = decodeToByteArrayOutputStream(string.getBytes(),
          string.getBytes().length);
      byte[] decodedata = baos.toByteArray();
      if (decodedata == null) {
        return null;
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(decodedata);
      ImageLoader imgldr = new ImageLoader();
      // load can yield several images from one stream; only the first is returned.
      ImageData[] imgdata = imgldr.load(bais);
      if (imgdata.length <= 0){
        return null;
      }
      // On Mac OS X the palette is set to 24-bit direct masks; a negative shift moves bits right,
      // so red 0xFF0000 shifted by -16 gives 0 to 255.
      if (SystemUtil.GetOSType() == SystemUtil.MACOSX){
        imgdata[0].palette.blueMask = 0xFF;
        imgdata[0].palette.greenMask = 0xFF00;
        imgdata[0].palette.redMask = 0xFF0000;
        imgdata[0].palette.blueShift = 0;
        imgdata[0].palette.greenShift = -8;
        imgdata[0].palette.redShift = -16;
      }
      return imgdata[0];
    } catch(Exception ex){
      return null;
    }
  }

  /**
   * Base64エンコード
   * @param srcData 入力データ byte配列
   * @param srcLength 入力データ長
   * @return ByteArrayOutputStream
   */
  public static ByteArrayOutputStream encodeToByteArrayOutputStream(
      byte[] srcData, int srcLength) {
    // Null or empty input gives null rather than an empty stream, so encoding zero bytes produces
    // null.
    if (srcData == null) {
      return null;
    }
    if (srcData.length == 0) {
      return null;
    }

    try {
      // A srcLength larger than the array is cut down to the array length; with 5 bytes and
      // srcLength 4, only the first 4 are encoded.
      if (srcLength > srcData.length) {
        srcLength = srcData.length;
      }
      // length covers the whole 3-byte groups. For 7 bytes, length is 6, the loop writes 8
      // characters, and the one leftover byte adds 4 more after the loop, 12 in all.
      int srcAmari = srcLength % 3;
      int length = srcLength - srcAmari;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      // Each 6-bit index picks one byte from ct; the alphabet is all ASCII, which Shift_JIS stores
      // as single bytes, so ct has 64 entries.
      byte[] ct = converttable.getBytes("SJIS");
      int i = 0;
      for (; i < length; i += 3) {
        // Three bytes are packed big-endian into 24 bits, masked with 0xFF so negative bytes do
        // not sign-extend, then cut into four 6-bit indices from the top. 0x4D 0x61 0x6E gives
        // 0x4D616E, the indices 19, 22, 5 and 46, and the text 'TWFu'.
        int b24 = 0;
        int b = (srcData[i] & 0x0FF);
        b24 = b;
        b24 <<= 8;
        b = (srcData[i + 1] & 0x0FF);
        b24 |= b;
        b24 <<= 8;
        b = (srcData[i + 2] & 0x0FF);
        b24 |= b;

        out.writeByte(ct[(b24 >> 18) & 0x03F]);
        out.writeByte(ct[(b24 >> 12) & 0x03F]);
        out.writeByte(ct[(b24 >> 6) & 0x03F]);
        out.writeByte(ct[(b24) & 0x03F]);
      }
      if (srcAmari == 1) {
        // One leftover byte is zero-filled to 24 bits. Only the top 12 bits carry data, so two
        // characters are written and two '=' complete the group: 0x4D becomes 'TQ=='.
        int b24 = 0;
        int b = (srcData[i] & 0x0FF);
        b24 = b;
        b24 <<= 8;
        b = 0;
        b24 |= b;
        b24 <<= 8;
        b = 0;
        b24 |= b;
        out.writeByte(ct[(b24 >> 18) & 0x03F]);
        out.writeByte(ct[(b24 >> 12) & 0x03F]);
        out.writeByte('=');
        out.writeByte('=');

        return baos;
      }
      if (srcAmari == 2) {
        // Two leftover bytes fill 16 of the 24 bits, giving three characters and one '=': 0x4D
        // 0x61 becomes 'TWE='.
        int b24 = 0;
        int b = (srcData[i] & 0x0FF);
        b24 = b;
        b24 <<= 8;
        b = (srcData[i + 1] & 0x0FF);
        b24 |= b;
        b24 <<= 8;
        b = 0;
        b24 |= b;

        out.writeByte(ct[(b24 >> 18) & 0x03F]);
        out.writeByte(ct[(b24 >> 12) & 0x03F]);
        out.writeByte(ct[(b24 >> 6) & 0x03F]);
        out.writeByte('=');
      }
      return baos;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Base64デコード
   * @param srcData Base64エンコードデータ byte配列
   * @param srcLength 入力データ長
   * @return ByteArrayOutputStream
   */
  public static ByteArrayOutputStream decodeToByteArrayOutputStream(
      byte[] srcData, int srcLength) {
    if (srcData == null) {
      return null;
    }
    if (srcData.length == 0) {
      return null;
    }

    try {
      if (srcLength > srcData.length) {
        srcLength = srcData.length;
      }
      int srcAmari = srcLength % 4;
      // No characters are skipped, so the text must consist of whole groups of four, padding
      // included; any other length gives null.
      if (srcAmari != 0) {
        return null;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      int i = 0;
      for (; i < srcLength; i += 4) {
        int b24 = 0;
        int index;
        // Each character's position in the alphabet is its 6-bit value, and four values rebuild 24
        // bits from the top: 'TWFu' gives 19, 22, 5 and 46, which is 0x4D616E, the bytes 0x4D 0x61
        // 0x6E.
        int b = srcData[i];
        index = converttable.indexOf(b);
        b24 |= index << 18;
        b = srcData[i + 1];
        index = converttable.indexOf(b);
        b24 |= index << 12;
        b = srcData[i + 2];
        // A '=' in the fourth position alone means the group held two bytes, so two are written
        // instead of three.
        if (b != '=') {
          index = converttable.indexOf(b);
          b24 |= index << 6;
          b = srcData[i + 3];
          if (b != '=') {
            index = converttable.indexOf(b);
            b24 |= index;
            out.writeByte((byte) ((b24 >> 16) & 0x0FF));
            out.writeByte((byte) ((b24 >> 8) & 0x0FF));
            out.writeByte((byte) ((b24) & 0x0FF));
          } else {
            out.writeByte((byte) ((b24 >> 16) & 0x0FF));
            out.writeByte((byte) ((b24 >> 8) & 0x0FF));
          }
        } else {
          // With '=' in the third position, the first byte is written, and the second only when
          // its bits are non-zero; for 'TQ==' the value is 0x4D0000, so only 0x4D is written.
          out.writeByte((byte) ((b24 >> 16) & 0x0FF));
          if (((b24 >> 8) & 0x0FF) != 0) {
            out.writeByte((byte) ((b24 >> 8) & 0x0FF));
          }
        }
      }

      return baos;
    } catch (Exception ex) {
      return null;
    }
  }
}
