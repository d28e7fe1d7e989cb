/*
 * Wraps an update listener so that events raised on any thread reach it on the SWT display thread
 * of a given control. updated() creates a fresh wrapper holding the event and runs it with
 * syncExec, so the caller blocks until the wrapped listener returns. Each call gets its own
 * instance, so concurrent events never share the event field. Nothing is delivered once the
 * control or its display is disposed.
 */
package jp.quadevex.concierge.event;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class CCGUpdateThread implements Runnable,ICCGUpdateListener{

	private ICCGUpdateListener listener;
	private CCGUpdateEvent event;
	private Control control;
	public CCGUpdateThread(Control ctrl,ICCGUpdateListener l){
		listener=l;
		control=ctrl;
	}
	public void run() {
		try{
			listener.updated(event);
		}catch(Throwable e){
			if(e instanceof RuntimeException)throw (RuntimeException)e;
			if(e instanceof Error)throw (Error)e;
			throw new RuntimeException(e);
		}
	}
	public void updated(CCGUpdateEvent ev) {
		if(!control.isDisposed()&&!control.getDisplay().isDisposed())
		{
			Display disp=control.getDisplay();
			if(disp.isDisposed())return;
			CCGUpdateThread call=new CCGUpdateThread(control,listener);
			call.event=ev;
			disp.syncExec(call);
		}
	}

}
