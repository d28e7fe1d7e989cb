/*
 * Eclipse UI plugin for the log type. The constructor and stop keep a static instance for
 * getDefault, getType returns "log", and createInstance returns a new LogParser on each call. Edit
 * and no-edit icons are loaded from this bundle's icons folder on first request and then cached in
 * static fields.
 */
package jp.quadevex.concierge.parser;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class LogParserPlugin extends AbstractUIPlugin implements IParserPlugin{

	private static LogParserPlugin plugin;
	private static final String name="log";
	private static Image editimage;
	private static Image noeditimage;
	
	public LogParserPlugin() {
		plugin=this;
	}
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		return;
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin=null;
	}
	
	/**
	 * 他のクラスから、プラグインインスタンスを取得するためのメソッド。<br/>
	 * @return 本プラグインクラスのインスタンス
	 */
	public static LogParserPlugin getDefault(){
		return plugin;
	}
	
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin("jp.quadevex.concierge.parser.log", path);
	}
	
	/**
	 * The image is built on the first call and reused afterwards.
	 */
	public static Image getEditImage(){
		if(editimage==null){
			editimage=getImageDescriptor("icons/edit.gif").createImage();
		}
		return editimage;
	}
	
	public static Image getNoEditImage(){
		if(noeditimage==null){			
			noeditimage=getImageDescriptor("icons/noedit.gif").createImage();
		}
		return noeditimage;
	}

	public String getType() {
		return name;
	}
	
	public ITypeParser createInstance(){
		return new LogParser();
	}
}
