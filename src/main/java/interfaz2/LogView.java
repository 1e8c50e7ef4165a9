package interfaz2;

import core.Util;

import melrorix.MelroRix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** This class displays the latest entries of the log on the interface. */
public class LogView extends DustComposite {

    /** The width of the column with the timestamp of the last entries. */
    private final int TIMESTAMP_WIDTH = 207;

    /** The table with the latest entries. */
    private Table log_table;

    /** Define an adapter for the clean log button. */
    private class CleanSelectionListener extends SelectionAdapter {

	/** Removes all the entries of the log. */
	public void widgetSelected( SelectionEvent event ) {

            // Clean the entries on the table.

            log_table.removeAll( );
        }
    }

    /** Define an adapter for the export to text button. */
    private class ExportSelectionListener extends SelectionAdapter {

	/** Asks for a file and writes the log to it. */
	public void widgetSelected( SelectionEvent event ) {

            // Let's get the file to write the log to.

            FileDialog fdialog = new FileDialog( getShell( ) );
            // Null when the user cancels, in which case nothing is written.
            String fname = fdialog.open( );

            try {

                // Build the file descriptor and then write the log to it.

                if ( fname != null ) {
                    // Opening the stream truncates an existing file.
                    FileOutputStream fos = new FileOutputStream( fname );
                    try {
                        writeLog( fos );
                    } finally {
                        // The stream is closed even when writeLog throws. Any error, including one
                        // from close, is shown in an ExceptionBox.
                        fos.close( );
                    }
                }

            } catch ( Exception e ) {
                ExceptionBox ebox = new ExceptionBox( e, getShell( ) );
                ebox.popError( );
            }
        }
    }

    /** This class is used to call an asynchronous write to the log. */
    private class Writer implements Runnable {

        /** Indicates the message to be written to the log. */
        private String msg;

        /** Assigns the message to the object. */
        public Writer( String msg ) { this.msg = msg; }

        /** Writes the asigned message. */
        public void run( ) {

            // The view may have been disposed while this write was queued.

            if ( log_table.isDisposed( ) )
                return;

            // Let's build the array for storing the message.

            Date date = new Date( );

            // Inserting at index 0 keeps the newest entry on top, and setTopIndex scrolls the
            // table to it.
            TableItem item = new TableItem( log_table, SWT.NONE, 0 );
            String[] column_content = new String[2];

            // The timestamp is taken when the display thread runs this write, which can be later
            // than the call to addLog.
            column_content[0] = date.toString( );
            column_content[1] = msg;

            // Setting the text of the log.

            item.setText( column_content );
            log_table.setTopIndex( 0 );
        }
    }

    /** Writes the actual log to the given file descriptor.
      * @param fos The file descriptor. */
    private void writeLog( FileOutputStream fos ) throws IOException {

        // Go through all the items on the log.

        for ( TableItem item : log_table.getItems( ) ) {
            // Each line has the form "[timestamp]: message" followed by CRLF, encoded with the
            // platform default charset. Lines follow table order, so the file starts with the
            // newest entry.
            String line; // Line to be written on the file descriptor.

            // Retrieve the timestamp of the entry and the message.

            line = "[" + item.getText( 0 ) + "]: ";
            line += item.getText( 1 ) + "\r\n";

            // Write the line to the file descriptor; an IO error reaches the caller.

            fos.write( line.getBytes( ) );
        }
    }

    /** Builds the interface to display the latest entries in the log. */
    public LogView( Composite parent, int style )
                    throws FileNotFoundException {
        super( parent, style );

        // Let's get the images to put in this composite.

        String images_path = Util.checkDirectoryPath(
                                         MelroRix.getImagesFolder( ) );

        // Let's create the buttons to control the log.

        setLayout( new GridLayout( ) );
        GridData grid = new GridData( GridData.FILL, GridData.FILL, true,
                                      true );

        setLayoutData( grid );

        Composite buttons_comp = new Composite( this, SWT.NONE );
        buttons_comp.setLayout( new FillLayout( ) );

        final Button clean_button = new Button( buttons_comp, SWT.NONE );
        clean_button.setText( "Clean log" );
        // Both button images come from buildImage and are released by the dispose listener below.
        clean_button.setImage( IfaceUtils.buildImage( images_path + "clean_log.png" ) );

        clean_button.addSelectionListener( new CleanSelectionListener( ) );

        final Button export_button = new Button( buttons_comp, SWT.NONE );
        export_button.setText( "Export log" );
        export_button.setImage( IfaceUtils.buildImage( images_path + "export_log.png" ) );
        export_button.addSelectionListener( new ExportSelectionListener( ) );

        // Let's create a table where the last errors will be showed.

        log_table = new Table( this, SWT.V_SCROLL | SWT.H_SCROLL );
        grid = new GridData( GridData.FILL, GridData.FILL, true, true );
        log_table.setLayoutData( grid );

        TableColumn log_column = new TableColumn( log_table, SWT.NONE );
        log_column.setText( "Timestamp" );
        // The timestamp column has a fixed width of 207 pixels.
        log_column.setWidth( TIMESTAMP_WIDTH );

        log_column = new TableColumn( log_table, SWT.NONE );
        log_column.setText( "Message" );
        // The table has no rows yet, so pack sizes this column to its header alone.
        log_column.pack( );

        log_table.setHeaderVisible( true );

        // The buttons' images go with the view.

        addDisposeListener( new DisposeListener( ) {
            // Images are not freed along with their buttons, so they are disposed when this view
            // is.
            public void widgetDisposed( DisposeEvent event ) {
                clean_button.getImage( ).dispose( );
                export_button.getImage( ).dispose( );
            }
        } );
    }

    /** Adds a new entry to the log.
      * @param msg The message to log. */
    public void addLog( String msg ) {

        // Builds the runnable for doing the asynchronous write.

        Writer writer = new Writer( msg );

        // Send the write message to be performed by the UI thread.

        if ( !isDisposed( ) )
            getDisplay( ).asyncExec( writer );
    }
}
