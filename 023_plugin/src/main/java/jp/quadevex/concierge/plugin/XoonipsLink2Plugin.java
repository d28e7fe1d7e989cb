package jp.quadevex.concierge.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 * 
 */
public class XoonipsLink2Plugin extends AbstractDocumentUIPlugin {
	//The plug-in ID
	public static final String PLUGIN_ID = "jp.quadevex.concierge.plugin.xoonipslink";

	/** リソース管理用クラス　（カラーレポジトリ） */
	public static ColorRegistry colorReg = null;

	/** リソース管理用クラス　（フォントレポジトリ） */
	public static FontRegistry fontReg = null;

	/** リソース管理用クラス　（イメージレポジトリ） */
	public static ImageRegistry imageReg = null;

	//The shared instance.
	private static XoonipsLink2Plugin plugin;

	/**
	 * The constructor.
	 */
	public XoonipsLink2Plugin() {
		super();
		// getDefault reads this shared handle; stop sets it back to null.
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static XoonipsLink2Plugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * 色を作成して登録する
	 * 
	 * @param device
	 * @param red
	 * @param green
	 * @param blue
	 * @return
	 */
	public static Color newColor(Device device, int red, int green, int blue) {

		// The registries are created lazily on first use and shared statically by all callers.
		if (colorReg == null) {
			colorReg = new ColorRegistry();
		}

		Color newColor = new Color(device, red, green, blue);

		// Colors are keyed by the new Color's toString. On a hit the temporary Color is disposed
		// and the registry's instance is returned. On a miss the RGB is registered, the temporary
		// Color is disposed and the registry's instance is returned.
		Color color = colorReg.get(newColor.toString());

		if (color == null) {
			// カラーレポジトリへ登録
			String key = newColor.toString();
			colorReg.put(key, newColor.getRGB());
			newColor.dispose();
			newColor = colorReg.get(key);
		} else {
			// いちど破棄してレポジトリのものを使うようにする
			newColor.dispose();
			newColor = null;
			newColor = color;
		}

		return newColor;
	}

	/**
	 * フォントを作成して登録する
	 * 
	 * @param device
	 * @param name
	 * @param points
	 * @param style
	 * @return
	 */
	public static Font newFont(Device device, String name, int points, int style) {

		if (fontReg == null) {
			fontReg = new FontRegistry();
		}

		Font newFont = new Font(device, name, points, style);

		// Fonts are keyed by the string of their first FontData. The equal-string check sends a
		// cache hit to the else branch, where the new font is disposed. On a miss the FontData is
		// registered, the new font is disposed and the registry's instance is returned.
		Font font = fontReg.get(newFont.getFontData()[0].toString());

		if ((font == null)
				|| (font.getFontData()[0].toString().equals(newFont
						.getFontData()[0].toString()) == false)) {
			// フォントレポジトリへ登録
			String key = newFont.getFontData()[0].toString();
			fontReg.put(key, newFont.getFontData());
			newFont.dispose();
			newFont = fontReg.get(key);
		} else {
			// いったん破棄
			newFont.dispose();
			newFont = null;
			newFont = font;
		}

		return newFont;
	}

	/**
	 * ファイル内容からイメージを生成して登録する
	 * 
	 * @param fileName
	 * @return
	 */
	public static Image loadImageFile(String fileName) {

		if (imageReg == null) {
			imageReg = new ImageRegistry();
		}

		Image newImage = imageReg.get(fileName);
		if (newImage == null) {
			ImageDescriptor descriptor = getImageDescriptor(fileName);
			// Images are cached by file name. A null image is not stored, so the next call tries
			// to load it again.
			newImage = descriptor.createImage();
			if (newImage != null) {
				imageReg.put(fileName, newImage);
			}
		}
		return newImage;
	}

	/**
	 * ファイルをコピーする
	 * 
	 * @param inFile
	 * @param outFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(File inFile, File outFile)
			throws FileNotFoundException, IOException {

		// コピーを実行
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				inFile));
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));

			// Passing true closes both streams once the copy finishes.
			copyFile(in, out, true);
		} finally {
			try {
				in.close();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

	}

	/**
	 * ファイルをコピーする
	 * 
	 * @param inFile
	 * @param outFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(String inFile, String outFile)
			throws FileNotFoundException, IOException {

		// コピーを実行
		copyFile(new File(inFile), new File(outFile));

	}

	/**
	 * ファイル又は、インプットストリームのコピーを行う
	 * 
	 * @param in
	 * @param out
	 * @param close
	 * @throws IOException
	 */
	public static void copyFile(InputStream in, OutputStream out, boolean close)
			throws IOException {

		// コピーを実行
		final int BUFFER = 1024 * 1024;
		// The buffer is 1 MiB. A read may fill less than that, so only count bytes are written
		// each time.
		byte[] buf = new byte[BUFFER];
		int count = 0;
		while ((count = in.read(buf, 0, BUFFER)) != -1) {
			out.write(buf, 0, count);
		}
		buf = null;

		// After a normal copy the input is always closed. The output is closed only when close is
		// true, so callers can keep writing to it.
		in.close();
		if (close) {
			out.close();
		}
	}

	/**
	 * URLから画像を生成して返す
	 * 
	 * @param urlString
	 * @return
	 */
	public Image createImageWithURL(String urlString) {

		// Returns null for a null or empty URL and for any open or decode failure.
		Image image = null;
		InputStream is = null;

		if (urlString != null) {
			if (urlString.length() > 0) {
				URL url = null;
				try {
					url = new URL(urlString);
					is = url.openStream();
					// The image is created on the workbench display.
					image = new Image(this.getWorkbench().getDisplay(), is);

					is.close();

				} catch (Exception excp) {
					image = null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return image;

	}

}
