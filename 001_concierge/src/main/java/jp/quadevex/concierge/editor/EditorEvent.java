/*
 * Carries an editor notification: a SAVEEVENT or MODIFYEVENT code plus the widget and data
 * involved.
 */
package jp.quadevex.concierge.editor;

import org.eclipse.swt.widgets.Widget;

public class EditorEvent {

    public static final int SAVEEVENT = 0;

    public static final int MODIFYEVENT = 1;

    public int event;

    public Widget widget;

    public Object data;

    public EditorEvent(int event, Widget widget, Object data) {
        this.event = event;
        this.widget = widget;
        this.data = data;
    }
}
