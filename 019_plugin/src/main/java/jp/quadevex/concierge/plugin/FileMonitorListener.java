/*
 * No-op callbacks for absolute paths of created, changed or deleted files.
 */
package jp.quadevex.concierge.plugin;

public class FileMonitorListener
{
	public void fileCreated(String absolutePath) {
	}
	public void fileChanged(String absolutePath) {
	}
	public void fileDeleted(String absolutePath) {
	}
}
