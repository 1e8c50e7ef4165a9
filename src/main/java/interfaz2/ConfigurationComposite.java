/*
 * Builds a configuration panel with a row of save and load buttons. Below them is a two-column
 * grid with one label and one bordered text field for each name in MelroRix.varnames, in array
 * order. The text fields are not stored in fields, so they can be reached only as children of the
 * grid composite.
 */
package interfaz2;

import melrorix.MelroRix;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConfigurationComposite extends DustComposite {
	
	private class LoadButtonListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			
		}
	}
	
	private class SaveButtonListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			
		}
	}
	
	public ConfigurationComposite(Composite parent) {
		super(parent, SWT.NULL);
		
		setLayout(new GridLayout());
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(grid);
		
		Composite buttons_comp = new Composite(this, SWT.NULL);
		// FillLayout puts the two buttons in one row with equal widths.
		buttons_comp.setLayout(new FillLayout());
		
		Button button = new Button(buttons_comp, SWT.NULL);
		button.setText("Save configuration");
		button.addSelectionListener(new SaveButtonListener());
		
		button = new Button(buttons_comp, SWT.NULL);
		button.setText("Load configuration");
		button.addSelectionListener(new LoadButtonListener());
		
		Composite config_comp = new Composite(this, SWT.NULL);
		
		GridLayout gridlayout = new GridLayout();
		// Two columns place each label on the same row as the text field created right after it.
		gridlayout.numColumns = 2;
		
		config_comp.setLayout(gridlayout);
		
		for(String varname : MelroRix.varnames) {
			Label label = new Label(config_comp, SWT.NULL);
			label.setText(varname + ":");
			
			new Text(config_comp, SWT.BORDER);
		}
	}
}
