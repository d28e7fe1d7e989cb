/*
 * Contract for a per-format reader that lists named values, gives images and text, takes a
 * thumbnail, and closes.
 */
package jp.quadevex.concierge.plugin;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

public interface IFileFilter
{
  public String[] getDataNames();
  public String   getData(String name);
  public ArrayList<Image> getImages();
  public String   getText();
  public void     setThumbnail(Image image);
  public void     close();
}
