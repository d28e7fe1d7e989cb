/*
 * Adds a fixed-width text label, preceded by a separator, to a status line, and lets its text be
 * changed later through setText.
 */
package jp.quadevex.concierge.plugin;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class StatusContributionItem extends ControlContribution {
    private Composite statusLine = null;
    private Label label = null;
    private int width = 0;
    private String value = null;

    public StatusContributionItem(final String id, final int widthParam, final String valueParam) {
        super(id);
        width = widthParam;
        value = valueParam;
    }

    protected Control createControl(final Composite parent) {
        statusLine = parent;
        // A temporary GC reads the height of the status line font for the separator; it is
        // disposed right away because a GC holds native resources.
        GC gc = new GC(statusLine);
        gc.setFont(statusLine.getFont());
        FontMetrics fm = gc.getFontMetrics();
        int widthHint = width;
        int heightHint = fm.getHeight();
        gc.dispose();
        Label separatorLabel = new Label(parent, SWT.SEPARATOR);
        label = new Label(parent, SWT.NONE);
        label.setText(value);
        StatusLineLayoutData data = new StatusLineLayoutData();
        data.widthHint = widthHint;
        label.setLayoutData(data);
        data = new StatusLineLayoutData();
        data.heightHint = heightHint;
        separatorLabel.setLayoutData(data);
        return parent;
    }

    public void setText(final String string) {
        // Valid only after createControl has run, since label is null until then.
        label.setText(string);
        update();
    }
}
