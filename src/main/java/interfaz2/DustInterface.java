package interfaz2;

import core.Util;

import melrorix.MelroRix;

import pelmenex.LogController;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

/** This class has information about the interface of Dust and can trigger
  * changes in it from other classes. */
public class DustInterface {

    /** Log messages controller. */
    public static LogController logger;

    /** The # of children views of the multiview window. */
    public static final int N_VIEWS = 2;

    /** ID of the subscription composite. */
    static public final int SUBSCRIPTION_VIEW = 0;

    /** ID of the publication widget. */
    public static final int PUBLICATION_VIEW = 1;

    /** ID of the log composite. */
    static public final int LOG_VIEW = 2;

    /** ID of the configuration widget. */
    public static final int CONF_VIEW = 3;

    /** The ID of the default view. */
    public static final int DEFAULT_VIEW = SUBSCRIPTION_VIEW;

    /** The number of milliseconds on an hour. */
    public static final int HOUR = 3600000;

    /** The interface shell. */
    private Shell shell = null;

    /** The MVC of the bottom half of the screen. */
    private MultiViewComposite bottom_comp = null;

    /** The timer that triggers updates. */
    private Timer updates_timer;

    /** Listener for the about tool bar button. */
    private class AboutToolListener extends SelectionAdapter {

        /** Starts the about dialog. */
        public void widgetSelected( SelectionEvent event ) {

            // A missing file for the dialog is only printed to standard error, so the click then
            // has no visible effect.
            try {

                AboutDialog about_dialog = new AboutDialog( shell );
                about_dialog.runDialog( );

            } catch ( FileNotFoundException e ) {
                e.printStackTrace( );
            }
        }
    }

    /**
     * Intercepts the close of the main shell so the user can confirm it, and stops the periodic
     * updates before the shell goes away.
     */
    private class AskToCloseListener extends ShellAdapter {

        /** Stops the pending updates before the interface is closed. */
        private void prepareToClose( ) {

            // Stop the subscription composite update.

            SubscriptionComposite subs_comp = (SubscriptionComposite)
                bottom_comp.getChildren( )[SUBSCRIPTION_VIEW];
            // The cast relies on the subscription composite being the first child created in
            // buildInterface. Reordering those children makes this a ClassCastException.
            subs_comp.terminateUpdate( );

            // Stop updating the blogs.

            updates_timer.cancel( );
        }

        /** Ask the user if he's really willing to close the interface. */
        public void shellClosed( ShellEvent event ) {

            // Any answer other than Yes, including dismissing the box, keeps the shell open.
            int response;
            MessageBox mbox = new MessageBox( shell, SWT.ICON_QUESTION |
                                                     SWT.YES | SWT.NO );

            mbox.setMessage( "Are you sure you want to exit?." );
            mbox.setText( "Don't kill Dust!" );
            response = mbox.open( );

            if ( response != SWT.YES ) {
                // Setting doit to false vetoes the close, so the shell and the update timer stay
                // alive.
                event.doit = false;
                return;
            }

            // Updates are stopped only once the close is confirmed.
            prepareToClose( );
        }
    }

    /** Shows the configuration pane. */
    private class ConfigurationToolListener extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
            // The Configuration tool item is disabled in buildTools, so this runs only if it is
            // enabled again.
            bottom_comp.changeView( CONF_VIEW );
        }
    }

    /** Shows the log pane. */
    private class LogToolListener extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
           bottom_comp.changeView( LOG_VIEW );
        }
    }

    /** Shows the subscription pane. */
    private class SubscriptionToolListener extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
           bottom_comp.changeView( SUBSCRIPTION_VIEW );
        }
    }

    /** Shows the publication pane. */
    private class PublicationToolListener extends SelectionAdapter {
        public void widgetSelected( SelectionEvent event ) {
           bottom_comp.changeView( PUBLICATION_VIEW );
        }
    }

    /** This class defines a timer task that will trigger a blog update in a
      * time period, handing the work over to the SWT user interface
      * thread. */
    private class UpdatePeriodicallyTask extends TimerTask {

        /** Used to ask the updating process of all the blogs. This runnable
          * is run asynchronously by the SWT display thread. */
        private class MakeTheUpdate implements Runnable {
            /**
             * Runs on the display thread because it reads and drives widgets, which SWT allows
             * only from the thread that owns the display.
             */
            public void run( ) {

                // Retrieve the subscription composite to extract the
                // tree of blogs.

                SubscriptionComposite subs_comp = (SubscriptionComposite)
                    bottom_comp.getChildren( )[SUBSCRIPTION_VIEW];
                Tree blogs_tree = subs_comp.getBlogsTree( );

                // Get all the nodes and call the corresponding blog
                // controller to update the blog.

                for ( int i = 0; i < blogs_tree.getItemCount( ); i++ ) {
                    // Only top-level items are visited; items whose data is not a BlogController,
                    // null included, are skipped.
                    if ( blogs_tree.getItem( i ).getData( )
                                           instanceof BlogController ) {
                        BlogController blog_ctrl;

                        blog_ctrl = (BlogController) blogs_tree.getItem( i )
                                                               .getData( );
                        blog_ctrl.forceUpdate( );
                    }
                }
            }
        }

        /** The timer task that asks for updates every certain period of
          * time. */
        public void run( ) {

            // Prepare the action and throw it to the SWT interface to
            // automatically update all the blogs.

            Display display = shell.getDisplay( );
            Runnable action = new MakeTheUpdate( );

            // The timer task runs on the Timer's own thread, so the widget work is queued onto the
            // display thread instead of done here.
            display.asyncExec( action );
        }
    }

    /** Defines the tool bar with it's different tools and its listeners.
      * @param toolbar Reference to the tool bar that was built at the
      *                beginning. */
    private void buildTools( ToolBar toolbar ) throws FileNotFoundException {

        // Icon file names are appended directly to this path.
        String images_path = Util.checkDirectoryPath(
                                         MelroRix.getImagesFolder( ) );

        ToolItem toolitem = new ToolItem( toolbar, SWT.NONE );
        toolitem.setText( "Subscription" );
        // A missing icon throws FileNotFoundException out of buildTools, which aborts building the
        // whole interface.
        toolitem.setImage( IfaceUtils.buildImage( images_path +
                                                      "subscribe.png" ) );
        toolitem.addSelectionListener( new SubscriptionToolListener( ) );

        toolitem = new ToolItem( toolbar, SWT.NONE );
        toolitem.setText( "Publication" );
        toolitem.setImage( IfaceUtils.buildImage( images_path +
                                                "people.png" ) );
        toolitem.addSelectionListener( new PublicationToolListener( ) );

        toolitem = new ToolItem( toolbar, SWT.NONE );
        // The spaces are part of the label text and widen this item.
        toolitem.setText( "       Log       " );
        toolitem.setImage( IfaceUtils.buildImage( images_path +
                                                      "log.png" ) );
        toolitem.addSelectionListener( new LogToolListener( ) );

        toolitem = new ToolItem( toolbar, SWT.NONE );
        toolitem.setText( "Configuration" );
        toolitem.setImage( IfaceUtils.buildImage( images_path +
                                                "configure.png" ) );
        toolitem.addSelectionListener( new ConfigurationToolListener( ) );
        // Disabled, so the configuration view cannot be reached from the tool bar.
        toolitem.setEnabled( false );

        toolitem = new ToolItem( toolbar, SWT.NONE );
        toolitem.setText( "       About       " );
        toolitem.setImage( IfaceUtils.buildImage( images_path + "about.png" ) );
        toolitem.addSelectionListener( new AboutToolListener( ) );

    }

    /** Build all the interface for the application. */
    private void buildInterface( ) throws Exception {

        // Let's build the toolbar and then the different panels that can
        // be shown below it.

        ToolBar toolbar = new ToolBar( shell, SWT.HORIZONTAL );
        // The tool bar is created before bottom_comp so the shell's GridLayout places it above the
        // views.
        toolbar.setLayout( new FillLayout( ) );
        buildTools( toolbar );

        // The creation order of the children below fixes the view IDs: subscription 0, publication
        // 1, log 2, configuration 3. Keep it in step with the constants.
        bottom_comp = new MultiViewComposite( shell, SWT.NONE );

        // Let's create the displays and then hide them.

        SubscriptionComposite subs_comp = new SubscriptionComposite(
                              bottom_comp, SWT.BORDER );
        // Every view starts hidden so that changeView alone decides which one is visible.
        subs_comp.hide( );

        PublicationComposite publ_comp = new PublicationComposite(
                              bottom_comp, SWT.BORDER );
        publ_comp.hide( );

        LogView log_comp = new LogView( bottom_comp, SWT.BORDER );
        // The log view must exist before it is handed to LogController, and the default view is
        // chosen only once all four children exist.
        log_comp.hide( );

        ConfigurationComposite conf_comp = new ConfigurationComposite(
                                    bottom_comp );
        conf_comp.hide( );

        // Set the interface for the logger.

        LogController.setView( log_comp );

        // Change the display view to the default one.

        bottom_comp.changeView( DEFAULT_VIEW );
    }

    /** Initialize the interface. */
    public DustInterface( ) throws Exception {

        // The thread that builds this object owns the new Display, so runIface must run on that
        // same thread.
        shell = new Shell( new Display( ) );
        shell.setMaximized( true );
        shell.setText( "Dust" );
        shell.setLayout( new GridLayout( ) );
        shell.setLayoutData( new GridData( GridData.FILL, GridData.FILL,
                                           true, true ) );
        // Registered before the views exist, so a close always passes through the confirmation.
        shell.addShellListener( new AskToCloseListener( ) );

        // Must run before the tree lookup below, since bottom_comp is null until it is built.
        buildInterface( );

        // Retrieve the subscription composite to extract the tree of
        // blogs.

        SubscriptionComposite subs_comp = (SubscriptionComposite)
            bottom_comp.getChildren( )[SUBSCRIPTION_VIEW];
        // Same update as MakeTheUpdate, but called directly, because the constructor already runs
        // on the display thread.
        Tree blogs_tree = subs_comp.getBlogsTree( );

        // Get all the nodes and call the corresponding blog controller to
        // update the blog.

        for ( int i = 0; i < blogs_tree.getItemCount( ); i++ ) {
            if ( blogs_tree.getItem( i ).getData( )
                                   instanceof BlogController ) {
                BlogController blog_ctrl;

                blog_ctrl = (BlogController) blogs_tree.getItem( i )
                                                       .getData( );
                blog_ctrl.forceUpdate( );
            }
        }

        // Attach a timer to update the blogs periodically.

        updates_timer = new Timer( );
        // First run after one hour (3600000 ms), then one hour after each run. The timer's thread
        // is not a daemon, so it keeps the JVM alive until prepareToClose cancels it.
        updates_timer.schedule( new UpdatePeriodicallyTask( ), HOUR, HOUR );
    }

    /** Opens the interface and runs its event loop until it's closed. */
    public void runIface( ) {

        try {

            // The loop below runs until the shell is disposed. readAndDispatch returns false when
            // no event is pending, and sleep then waits for the next one.
            shell.open( );
            shell.forceActive( );

            while ( !shell.isDisposed( ) )
                if ( !shell.getDisplay( ).readAndDispatch( ) )
                    shell.getDisplay( ).sleep( );

        } catch ( Exception e ) {
            // An exception ends the event loop; the error is shown in a box with a new top-level
            // shell as its parent.
            ExceptionBox ebox = new ExceptionBox( e, new Shell( ) );
            ebox.popError( );
        }
    }
}
