/*
 * Shows an image in a tooltip. setImage only stores the image, and each call of
 * createToolTipContentArea builds a fresh one-column composite holding a label that fills it.
 */
package jp.quadevex.concierge.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class ImageToolTip extends CCGToolTip {

  Image image = null;
  Composite body = null;
  Label imglabel = null;
  
  public ImageToolTip(Control control, int style, boolean manualActivation) {
    super(control, style, manualActivation);
  }

  @Override
  protected Composite createToolTipContentArea(Event event, Composite parent)
  {
    body = new Composite(parent, SWT.NONE);
    body.setLayout(new GridLayout(1, true));
    imglabel = new Label(body, SWT.NONE);
    imglabel.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // Without an image the label stays empty. An image set after the content is built appears only
    // when the area is next created.
    if(image!=null)
      imglabel.setImage(image);
    
    return body;
    }
  
  public void setImage(Image img) {
    image = img;
  }
}
