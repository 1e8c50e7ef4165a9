package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

/** Base of the dialogs: a dialog shell on the parent that runs its own event
  * loop and gives back what the subclass leaves in result. */
public abstract class DustDialog {

    /** The dialog shell, where the subclasses put their widgets. */
    protected Shell shell;

    /** What the dialog returns; null until a subclass sets it. */
    protected Object result = null;

    /** Builds the dialog shell on the parent. */
    public DustDialog( Shell parent ) {
        // Application-modal, so the parent gets no input while the dialog is open.
        shell = new Shell( parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
        shell.setLayout( new GridLayout( ) );
    }

    /** Opens the dialog and waits until it's closed.
      * @return The result left by the subclass. */
    public Object runDialog( ) {
        shell.pack( );
        shell.open( );

        // Returns only once the shell is disposed, by doExit or by the user closing it. The loop
        // sleeps when no event is pending.
        while ( !shell.isDisposed( ) )
            if ( !shell.getDisplay( ).readAndDispatch( ) )
                shell.getDisplay( ).sleep( );

        return result;
    }

    /** Closes the dialog. */
    public void doExit( ) {
        shell.dispose( );
    }
}
