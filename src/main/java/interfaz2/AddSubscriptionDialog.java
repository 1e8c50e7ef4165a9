/*
 * Asks for a feed URL and a channel name. Subscribe stores both as a two-element String array in
 * the inherited result field and closes; Cancel closes without setting it. Widgets sit in a
 * bordered one-column composite holding rows of two-column grids and a bar of two equal-width
 * buttons.
 */
package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddSubscriptionDialog extends DustDialog {

	/**
	 * Just closes the dialog, it doesn't wants to save the data. 
	 */
	private class CancelButtonListener extends SelectionAdapter{
		/**
		 * Closes while leaving result untouched, so nothing typed reaches the caller.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			doExit();
		}		
	}

	/**
	 * The Subscribe button saves the URL and the channel name and closes the dialog.
	 */
	private class SubscribeButtonListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
		  // Index 0 holds the feed URL and index 1 the channel name; both are taken as typed, even
		  // when empty, with no checks.
		  String[] strings = new String[2];
		  strings[0] = source_entry.getText();
		  strings[1] = channel_entry.getText();
		  
      // Assigned before doExit so the array is in place by the time the dialog closes.
      result = strings;
			doExit();
		}
	}

	private Text source_entry;
	private Text channel_entry;

	/**
	 * Create a new AddSubscriptionDialog.
	 * @param parent is the window that summoned this dialog.
	 */
	public AddSubscriptionDialog(Shell parent) {
		super(parent);
		
		shell.setText("Add subscription");

		/* Layout */
		Composite toplevel_comp = new Composite(shell, SWT.BORDER);
		toplevel_comp.setLayout(new GridLayout());
		GridData grid = new GridData(SWT.TOP, SWT.LEFT, true, true);
		toplevel_comp.setLayoutData(grid);
		
		Composite label_text_url_comp = new Composite(toplevel_comp, SWT.NONE);
		// Two columns place each Label beside the Text created right after it.
		label_text_url_comp.setLayout(new GridLayout(2, false));
		grid = new GridData(SWT.LEFT, SWT.TOP, true, true);
		label_text_url_comp.setLayoutData(grid);
		
		Composite label_text_channel_comp = new Composite(toplevel_comp, SWT.NONE);
		label_text_channel_comp.setLayout(new GridLayout(2, false));
		grid = new GridData(SWT.LEFT, SWT.TOP, true, true);
		label_text_channel_comp.setLayoutData(grid);
		
		Composite buttons_comp = new Composite(toplevel_comp, SWT.NONE);
		// Two equal-width columns keep Subscribe and Cancel the same size.
		buttons_comp.setLayout(new GridLayout(2, true));
		grid = new GridData(SWT.RIGHT, SWT.TOP, true, true);
		buttons_comp.setLayoutData(grid);
		
		/* Widgets */
		Label label = new Label(label_text_url_comp, SWT.NONE);
		label.setText("Feed URL:");
		
		source_entry = new Text(label_text_url_comp, SWT.BORDER);

		label = new Label(label_text_url_comp, SWT.NONE);
    label.setText("Channel name:");
    
    channel_entry = new Text(label_text_url_comp, SWT.BORDER);
		
		Button subscribe_button = new Button(buttons_comp, SWT.NONE);
		subscribe_button.setText("Subscribe");
		// FILL with excess grab lets each button stretch across its equal column.
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		subscribe_button.setLayoutData(grid);
		subscribe_button.addSelectionListener(new SubscribeButtonListener());
		
		Button cancel_button = new Button(buttons_comp, SWT.NONE);
		cancel_button.setText("Cancel");
		grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		cancel_button.setLayoutData(grid);
		cancel_button.addSelectionListener(new CancelButtonListener());
	}
}
