/*
 * Eclipse plugin activator that keeps a static handle to its instance and builds the 120-pixel
 * book thumbnails. There are two kinds of thumbnail. Images downloaded from a URL go into an
 * ibooks folder under the local database directory: saveCatchThumbnailFile writes them,
 * loadCatchThumbnailFile reads them, and createCatchThumbnailImage chains the two. Images the
 * framework keeps per numeric id are written by saveThumbnailFile and read by loadThumbnailFile.
 * Both loaders shrink oversize images with the same ratio-keeping rule. If a file is missing or an
 * error is caught, they fall back to the placeholder from createNoThumbnailImage. On start, the
 * plugin also asks TypeManager to build the Book type when it does not yet exist.
 */
package jp.quadevex.concierge.plugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import jp.quadevex.concierge.editor.EditorDelegate;
import jp.quadevex.concierge.editor.IConciergeDialogArea;
import jp.quadevex.concierge.editor.IEditorPlugin;
import jp.quadevex.concierge.framework.AbstractDocumentUIPlugin;
import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.mdocument.TypeManager;
import jp.quadevex.concierge.plugin.ibooks.ConciergeAdapter;
import jp.quadevex.concierge.plugin.ibooks.ConciergeDialogArea;
import jp.quadevex.concierge.util.CCGFileUtils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class iBooksPlugin extends AbstractDocumentUIPlugin implements IEditorPlugin {

	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null outside the active
	 * period. getPluginFilePath calls through this field, so it needs a started plugin.
	 */
	private static iBooksPlugin plugin;

	/**
	 * 捕捉するフォルダ名を示す定数
	 */
	public static final String catchFolderName = "ibooks";   

	/**
	 * サムネイル画像サイズを設定（正方形とする）
	 */
	public static final int thumbnailImageSize = 120;

	/**
	 * The constructor.
	 */
	public iBooksPlugin() {
		super();
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation
	 * @param context
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// The "Book" type is made on the first start; TypeManager then reads it from the database.
		boolean made = TypeManager.getTypeDocument(ConciergeAdapter.TYPEDOCNAME) == null;
		// Both conditions must hold. While isReady is false the type stays absent, so this check
		// runs again on the next start.
		if (ConciergeAdapter.isReady(this) && made)
			TypeManager.initializeTypeXML();
	}

	/**
	 * This method is called when the plug-in is stopped
	 * @param context
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 * @return the shared instance
	 */
	public static iBooksPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(final String path) {
		// Resolves the path against the bundle with this id, the same id createNoThumbnailImage
		// uses for its placeholder icon.
		return imageDescriptorFromPlugin("jp.quadevex.concierge.plugin.ibooks", path); //$NON-NLS-1$
	}

	/**
	 * Concierge用の指定したpath（フォルダ＋ファイル名）のパスを返す
	 * @param path
	 * @return plugin.getFilePath(path)
	 */
	public static String getPluginFilePath(String path) {
		return plugin.getFilePath(path);
	}

	/**
	 * @see jp.quadevex.concierge.editor.IEditorPlugin#getDelegate()
	 */
	public EditorDelegate getDelegate() {
		// No delegate is supplied, so callers of this IEditorPlugin method receive null.
		return null;
	}

	/**
	 * @see jp.quadevex.concierge.editor.IEditorPlugin#getDialogArea()
	 */
	public IConciergeDialogArea getDialogArea() {
		// A new dialog area is built on every call; nothing is cached.
		return new ConciergeDialogArea();
	}

	/**
	 * ダイアログ上に表示するプロ比率サムネイル画像を生成
	 */
	public Image createCatchThumbnailImage(String imageURL) 
	{
		// 取り込んだ画像(imageURL)よりサムネイル画像を生成しファイルに保管（catchthumbnail.jpg）
		String filename = "catchthumbnail.jpg";
		// Saving must come before loading. Every call reuses the same file name, so the previous
		// catch thumbnail is replaced. Saving deletes the old file first, so a null or empty URL
		// or a failed connection leaves no file, and the load then returns the placeholder.
		iBooksPlugin.getDefault().saveCatchThumbnailFile(imageURL, filename);
		return iBooksPlugin.getDefault().loadCatchThumbnailFile(filename);
	}

	/**
	 * 捕捉したサムネイルファイルよりサムネイル画像のロード
	 */
	public Image loadCatchThumbnailFile(String filename) 
	{
		Image newImage = null;

		try {
			// Concierge内に保管されたサムネイル画像ファイルパスの取得と生成
			String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + iBooksPlugin.catchFolderName;
			File catchFolder = new File(catchDirName);
			// The folder is made here too, so loading works before anything has been saved; a
			// missing file then just yields the placeholder.
			if (catchFolder.exists() == false) {
				catchFolder.mkdir();
			}

			String catchFileName = catchDirName + File.separator + filename;
			File catchFile = new File(catchFileName);
			if (catchFile.exists() != false) {
				ImageLoader imgldr = new ImageLoader();
				// Only the first frame of the loaded file is used; any further frames are ignored.
				ImageData[] imgdata = imgldr.load(catchFileName);

				if (imgdata.length > 0) {
					int width = iBooksPlugin.thumbnailImageSize;
					int height = iBooksPlugin.thumbnailImageSize;
					ImageData imagedata = imgdata[0];
					// Scales the longer side to 120 and keeps the ratio, with the int cast
					// truncating. A 240x180 image gives ans = 2 and height = 90, so 120x90. A
					// 100x300 image gives ans = 2.5 and width = 40, so 40x120. Images no larger
					// than 120 on both sides keep their size and are never enlarged.
					if ((imagedata.width > iBooksPlugin.thumbnailImageSize)	|| (imagedata.height > iBooksPlugin.thumbnailImageSize)) {
						if (imagedata.width > imagedata.height) {
							float a = (float) imagedata.width;
							float b = (float) iBooksPlugin.thumbnailImageSize;
							float c = (float) imagedata.height;
							float ans = a / b;
							height = (int) (c / ans);
						} else {
							float a = (float) imagedata.height;
							float b = (float) iBooksPlugin.thumbnailImageSize;
							float c = (float) imagedata.width;
							float ans = a / b;
							width = (int) (c / ans);
						}
						ImageData newimagedata = imagedata.scaledTo(width,height);
						imagedata = null;
						imagedata = newimagedata;
					}
					// The new Image is bound to the workbench display and must be disposed by
					// whoever receives it.
					newImage = new Image(iBooksPlugin.getDefault().getWorkbench()
							.getDisplay(), imagedata);
				}

			}

		} catch (Exception e) {
			System.err.println(e.getMessage());

			if (newImage != null) {
				newImage.dispose();
				newImage = null;
			}
		}
		// Every path that produced no image ends here with the placeholder: a missing file, zero
		// frames or a caught exception.
		if (newImage == null) {
			newImage = createNoThumbnailImage();
		}
		return newImage;
	}

	/**
	 * サムネイル画像情報が存在しない場合に使用するダミーイメージの作成
	 */
	public Image createNoThumbnailImage() {
		Image newImage = null;

		ImageDescriptor imgDes = AbstractUIPlugin
		.imageDescriptorFromPlugin(
		"jp.quadevex.concierge.plugin.ibooks",
		"icons/NoImage.jpg");

		// The descriptor creates a fresh image, which is either returned as is or disposed after
		// being copied into a scaled one.
		Image oldImage = imgDes.createImage();

		// サムネイルサイズ以内ならそのまま使い、超える場合は縮小する
		Rectangle r = oldImage.getBounds();
		if (r.width <= iBooksPlugin.thumbnailImageSize
				&& r.height <= iBooksPlugin.thumbnailImageSize) {
			newImage = oldImage;
		} else {
			// Unlike the two loaders, an oversize placeholder is forced to exactly 120x120 without
			// keeping its ratio.
			ImageData imgdata = oldImage.getImageData().scaledTo(
					iBooksPlugin.thumbnailImageSize,
					iBooksPlugin.thumbnailImageSize);
			newImage = new Image(iBooksPlugin.getDefault().getWorkbench()
					.getDisplay(), imgdata);
			oldImage.dispose();
			oldImage = null;
		}
		return newImage;
	}

	/**
	 * サムネイルファイルからサムネイル画像のロード
	 * @param id
	 * @return newImage
	 */
	public Image loadThumbnailFile(long id)
	{
		Image newImage = null;

		try {
			// A null result for this id leads to the placeholder below.
			Image oldImage = FrameworkPlugin.getThumbnailImage(id);

			if (oldImage != null) {

				int width = iBooksPlugin.thumbnailImageSize;
				int height = iBooksPlugin.thumbnailImageSize;
				ImageData imagedata = oldImage.getImageData();
				// Same ratio-keeping shrink as in loadCatchThumbnailFile, with the longer side set
				// to 120.
				if ((imagedata.width > iBooksPlugin.thumbnailImageSize)	|| (imagedata.height > iBooksPlugin.thumbnailImageSize)) {
					if (imagedata.width > imagedata.height) {
						float a = (float) imagedata.width;
						float b = (float) iBooksPlugin.thumbnailImageSize;
						float c = (float) imagedata.height;
						float ans = a / b;
						height = (int) (c / ans);
					} else {
						float a = (float) imagedata.height;
						float b = (float) iBooksPlugin.thumbnailImageSize;
						float c = (float) imagedata.width;
						float ans = a / b;
						width = (int) (c / ans);
					}
					ImageData newimagedata = imagedata.scaledTo(width,height);
					imagedata = null;
					newImage = new Image(iBooksPlugin.getDefault().getWorkbench().getDisplay(), newimagedata);
				}  else  {
					// Within the size limit, the Image object the framework returned is handed
					// back itself, not a copy.
					newImage = oldImage;
				}
			}  // if (oldImage != null)
		}  catch (Exception e)  {
			System.err.println(e.getMessage());
			if (newImage != null) {
				newImage.dispose();
				newImage = null;
			}
		}
		if (newImage == null) {
			newImage = createNoThumbnailImage();
		}
		return newImage;
	}

	/**
	 * サムネイルファイルの保存
	 * Concierge内のファイルDBの「thumbnail」フォルダ上に保存される
	 */
	public void saveThumbnailFile(final String imageURL, final long id) {
		String thumbnailPath = null;
		try {
			String dirName = FrameworkPlugin.getThumbnailFileDirectory(); 
			// A file found for this id is removed before the new one is written under the id plus
			// .jpg.
			thumbnailPath = CCGFileUtils.findFile(dirName, String.valueOf(id));
			if (thumbnailPath != null) {
				File f = new File(thumbnailPath);
				if (f.exists()) {
					f.delete();
				}
			}
			thumbnailPath = dirName + File.separator + String.valueOf(id)+ ".jpg";
			System.out.println(thumbnailPath);
			// Download errors are caught below and only logged, so the caller cannot tell whether
			// a thumbnail was written.
			url2file(imageURL, thumbnailPath);
		} catch (Throwable t) {
			System.err.println(t.getMessage());
		}
	}

	/**
	 * 捕捉したサムネイルイメージの保存
	 * Concierge内のファイルDBの「ibooks」フォルダ上に保存される
	 */
	public void saveCatchThumbnailFile(final String imageURL, final String filename) 
	{
		// Concierge内に保管されたIBOOKSサムネイル画像ファイルパスの取得と生成
		String catchDirName = FrameworkPlugin.getLocalDatabaseDirectory() + File.separator + iBooksPlugin.catchFolderName;
		String catchFileName = catchDirName + File.separator + filename;
		try {
			File catchFolder = new File(catchDirName);
			if (catchFolder.exists() == false) {
				catchFolder.mkdir();
			}

			File catchFile = new File(catchFileName);
			if (catchFile.exists() == true) {
				// The old file is removed before downloading, so a failed download leaves no stale
				// image for loadCatchThumbnailFile to pick up.
				catchFile.delete();
			}

			// プロ比率キャッチングサムネイル画像をConcierge内に保管
			url2file(imageURL, catchFileName);

		} catch (Throwable t) {
			System.err.println(t.getMessage());
		}
	}



	/**
	 * 指定されたURLの内容をファイルに保存する
	 */
	private void url2file(final String urlString, final String filePath)
	throws Exception {

		// A null or empty URL writes nothing and raises no error.
		if (urlString == null || urlString.length() <= 0) {
			return;
		}

		InputStream is = null;
		BufferedOutputStream os = null;

		try {
			// The output file is opened only after the URL stream opens, so a failed connection
			// creates no file.
			URL url = new URL(urlString);
			// 指定されたURLへ接続
			is = url.openStream();
			// 接続先からのデータストリーム
			// 通信エラーでない場合、データの保存先を開く
			os = new BufferedOutputStream(new FileOutputStream(filePath));

			// 16K単位で格納する
			byte[] buf = new byte[16384];
			int count;

			// Copies in chunks of up to 16384 bytes until read returns -1 at end of stream; any
			// single read may return fewer bytes than the buffer holds.
			while ((count = is.read(buf, 0, 16384)) != -1) {
				os.write(buf, 0, count);
			}

			buf = null;

			os.close();
			is.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
		}
	}

}
