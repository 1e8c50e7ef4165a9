/*
 * Prompts for the private key password in a masked text field. OK stores the typed text as a
 * String in the inherited result field and closes; Cancel closes without setting it.
 */
package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AskPassDialog extends DustDialog {

	private Text text;

	private class OkSelectionListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e){
			// Stored as typed, including an empty string when nothing was entered.
			result = text.getText();
			doExit();
		}
	}

	private class CancelSelectionListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e){
			doExit();
		}
	}

	public AskPassDialog(Shell parent) {
		super(parent);
		shell.setText("Introduce the password to access to the private key.");

		Composite comp = new Composite(shell, SWT.BORDER);
		comp.setLayout(new GridLayout(1, true));
		GridData grid = new GridData(SWT.LEFT, SWT.TOP, true, true);
		comp.setLayoutData(grid);

		// SWT.PASSWORD masks the characters shown while typing.
		text = new Text(comp,SWT.BORDER | SWT.PASSWORD);
		// Grabs extra width only, not extra height, so the field keeps a single-line look.
		grid = new GridData(SWT.FILL, SWT.TOP, true, false);
		text.setLayoutData(grid);

		Composite buttons_comp = new Composite(comp, SWT.NONE);
		buttons_comp.setLayout(new GridLayout(2, true));
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		buttons_comp.setLayoutData(grid);

		Button ok_button = new Button(buttons_comp,SWT.NONE);
		grid = new GridData(SWT.FILL, SWT.TOP, true, true);
		ok_button.setLayoutData(grid);
		ok_button.addSelectionListener(new OkSelectionListener());
		ok_button.setText("OK");

		Button cancel_button = new Button(buttons_comp,SWT.NONE);
		grid = new GridData(SWT.FILL, SWT.TOP, true, true);
		cancel_button.setLayoutData(grid);
		cancel_button.addSelectionListener(new CancelSelectionListener());
		cancel_button.setText("Cancel");
		
		// Packing after every child exists sizes the composite to the field and the button bar.
		comp.pack();
	}
}
