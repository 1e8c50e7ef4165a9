package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base for the application's panels. Each fills its parent cell in both directions and can be
 * hidden and shown without leaving a gap.
 */
public abstract class DustComposite extends Composite {

	public DustComposite(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new GridLayout());
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * Compares only direct children and returns the first match's position, or -1 if there is
	 * none.
	 */
	public int getIndexOf(Control control) {
		for(int i = 0; i < this.getChildren().length; i++) {
			Control child = this.getChildren()[i];
			if(child.equals(control)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public void hide() {
		// Requires the layout data to be a GridData, as the constructor sets. Excluding it as well
		// as hiding it lets the parent's layout close the gap.
		GridData grid = (GridData) this.getLayoutData();
		grid.exclude = true;
		// A control hidden before GTK has given it a size keeps 0 wide table columns once shown:
		// until it has a size it only gets no room.
		if (getSize().x > 0) this.setVisible(false);
	}
	
	public void show() {
		GridData grid = (GridData) this.getLayoutData();
		grid.exclude = false;
		this.setVisible(true);
	}
}
