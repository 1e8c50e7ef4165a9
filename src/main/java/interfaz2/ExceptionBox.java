package interfaz2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** This class makes all more simple to throw popup warnings to the user.
  * When you want to show a new error box you should just assign a new
  * exception and then call the function popError, that will show the
  * exception text from it and will print the stack trace to the standard
  * error output. */
public class ExceptionBox {

    /** The box used for popups. */
    private MessageBox box;

    /** The asociated exception. */
    private Exception exception;

    /** Assign the object for the box. */
    public ExceptionBox( Exception e, Shell parent ) {

        exception = e;
        box = new MessageBox( parent, SWT.ICON_ERROR );
        box.setText( "WTF!" );

        // setMessage rejects null, so an exception without a message gets a fixed text instead.
        if ( e.getMessage( ) != null )
            box.setMessage( e.getMessage( ) );
        else
            box.setMessage( "Bogus error.\nNot even a message with it." );
    }

    /** Print the stack trace and the error msg. */
    public void popError( ) {

        // The trace is printed first because open blocks until the user dismisses the box.
        exception.printStackTrace( );
        box.open( );
    }
}
