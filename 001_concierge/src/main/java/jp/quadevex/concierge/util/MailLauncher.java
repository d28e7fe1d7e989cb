/*
 * Passes a list of file paths to a script bundled with the plugin. On Windows it runs the script
 * through wscript and on macOS through osascript; other systems only print a message.
 */
package jp.quadevex.concierge.util;

import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;

public class MailLauncher {
	/**
	 * The argument array holds osascript, then the script path, then one argument per attachment,
	 * in the same layout as on Windows.
	 */
	static private void runMacOSX(ArrayList<String> attachments){
		String []args = new String[attachments.size() + 2];
		args[0] = "/usr/bin/osascript";
		args[1] = FrameworkPlugin.getDefault().getFilePath("lib/mailattach.applescript");
		for(int i = 0;i < attachments.size();i++){
			args[i + 2] = attachments.get(i);
		}
		try{
			// The process is started without waiting for it or reading its output. Only a failure
			// to start is reported.
			Runtime.getRuntime().exec(args);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	static private void runWin(ArrayList<String> attachments){
		// The script host comes first, then the script path, followed by one argument per attachment.
		String []args = new String[attachments.size() + 2];
		args[0] = "wscript";
		args[1] = FrameworkPlugin.getDefault().getFilePath("lib/mailattach.vbs");
		for(int i = 0;i < attachments.size();i++){
			args[i + 2] = attachments.get(i);
		}
		try{
			Runtime.getRuntime().exec(args);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	static public void run(ArrayList<String>attachments){
		switch(SystemUtil.GetOSType()){
			case SystemUtil.WINDOWS:
				runWin(attachments);
				break;
			case SystemUtil.MACOSX:
				runMacOSX(attachments);
				break;
			default:
				System.err.println("This feature is not supported.");
		}
	}
}
