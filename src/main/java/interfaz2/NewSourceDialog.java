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

/** Defines a dialog to ask the user the URL of a new source to add. */
public class NewSourceDialog extends DustDialog {

    /** The text entry with the blog URI. */
    private Text text_entry;

    /** Subscribe to the defined source. */
    private class SubscribeButtonListener extends SelectionAdapter {

        /** Saves the input for using it later and exits the event loop. */
        public void widgetSelected( SelectionEvent event ) {

            // result is set before doExit so the caller can read the URL once the event loop ends.
            // Cancel leaves result untouched.
            result = text_entry.getText( );
            doExit( );
        }
    }

    /** Cancel the actual dialog. */
    private class CancelButtonListener extends SelectionAdapter {

        /** Closes the dialog. */
        public void widgetSelected( SelectionEvent event ) {
            // Disposes the shell directly instead of calling doExit.
            shell.dispose( );
        }
    }

    /** Builds the dialog for asking the new source to the user. */
    public NewSourceDialog( Shell parent ) {
        // The parent constructor creates the shell used below.
        super( parent );

        // * Set the shell properties *

	shell.setText( "New source" );

        // Creates the interface that holds others panels.

        Composite toplevel_comp = new Composite( shell, SWT.BORDER );
        toplevel_comp.setLayout( new GridLayout( ) );
        GridData grid = new GridData( SWT.TOP,
                                      SWT.LEFT,
                                      true, true );
        toplevel_comp.setLayoutData( grid );

	// ** Creates a composite to set the labels and the text field **

	Composite label_text_comp = new Composite( toplevel_comp, SWT.NONE );
	// Two columns, so the label and the text field share one row.
	label_text_comp.setLayout( new GridLayout( 2, false ) );
	grid = new GridData( SWT.LEFT,
                             SWT.TOP,
			     true, true );
	label_text_comp.setLayoutData( grid );

	// ** Create the buttons panel **

	Composite buttons_comp = new Composite( toplevel_comp, SWT.NONE );
	// Two equal-width columns, one per button.
	buttons_comp.setLayout( new GridLayout( 2, true ) );
	grid = new GridData( SWT.RIGHT,
                             SWT.TOP,
			     true, true );
	buttons_comp.setLayoutData( grid );

	// ** Filling the labels and text field **

	Label label = new Label( label_text_comp, SWT.NONE );
	label.setText( "New source URL:" );

	// The text field has no layout data, so it keeps its default size.
	text_entry = new Text( label_text_comp, SWT.BORDER );

	// ** Filling the button panel **

	Button subscribe_button = new Button( buttons_comp, SWT.NONE );
	subscribe_button.setText( "Add source" );
	grid = new GridData( GridData.FILL, GridData.FILL, true, true );
	// Filling their cells gives both buttons the same size.
	subscribe_button.setLayoutData( grid );
	subscribe_button.addSelectionListener( new SubscribeButtonListener( ) );

	Button cancel_button = new Button( buttons_comp, SWT.NONE );
	cancel_button.setText( "Cancel" );
	grid = new GridData( GridData.FILL, GridData.FILL, true, true );
	cancel_button.setLayoutData( grid );
	cancel_button.addSelectionListener( new CancelButtonListener( ) );
    }
}
