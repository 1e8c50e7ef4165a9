package interfaz2;

import melrorix.MelroRix;

import prinotec.PrinoTec;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import obrevik.ObreVik;

/** This class is the start point of the application. */
public class Main {

    /** The file path to the dust configuration file. */
    private static final String DUST_CONF_FILE = "conf/dust.conf";

    /** This is the entry point of Dust. */
    public static void main( String[] args ) throws Exception {

        // Install the Bouncy Castle Security Provider to allow the use of
        // its cryptographic routines.

        Security.addProvider( new BouncyCastleProvider( ) );

        // Read the configuration file.

        new MelroRix( DUST_CONF_FILE );

        // Start the p2p module.

        new ObreVik( );

        // Start the dust dispatcher.

        new PrinoTec( );

        // Let's display the interface and wait for user input.

        DustInterface dust_iface = new DustInterface( );
        // Blocks until the shell is disposed or the event loop throws. Only then is the p2p module
        // shut down.
        dust_iface.runIface( );

        // The interface was finished. Let's shut down the p2p module.

        ObreVik.shutdown( );
    }
}
