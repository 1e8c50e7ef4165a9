/*
 * Loads a key = value settings file into static fields that the static getters expose, then reads
 * the host:port peer file it names into a list of Peer objects. The constructor taking a file name
 * does the work. getConfLines filters out blank, whitespace-only and #-comment lines, and each
 * remaining line is split on the equals sign and handed to checkAndFill. Once all lines are
 * stored, the peers_file setting is required and passed to buildPeersList. Because the state is
 * static, settings missing from a later file keep the values of earlier loads.
 */
package melrorix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import obrevik.Peer;

public class MelroRix
{

    /**
     * The private *_VARNAME constants below take these entries by position, so reordering the
     * array changes which setting each name fills.
     */
    public static final String[] varnames =
    {
        "serialized_path",
        "shared_folder",
        "temp_folder",
        "peers_file",
        "keys_folder",
        "images_folder",
        "gnutella_port"
    };
    public final String DEFAULT_CONF_FILE = "dust.conf";
    private final String SERIALIZED_BLOGS_PATH_VARNAME = varnames[0];
    private final String SHARED_FOLDER_VARNAME = varnames[1];
    private final String TEMP_FOLDER_VARNAME = varnames[2];
    private final String PEERS_FILE_VARNAME = varnames[3];
    private final String KEYS_FOLDER_VARNAME = varnames[4];
    private final String IMAGES_FOLDER_VARNAME = varnames[5];
    private final String GNUTELLA_PORT_VARNAME = varnames[6];
    private final String IP_PORT_SEPARATOR = ":";
    private final String COMMENTARY_INITIATOR = "#";
    /**
     * Values are static, so every MelroRix instance writes and reads the same shared settings; the
     * last file parsed wins.
     */
    private static String serialized_blogs_path = null;
    private static String shared_folder = null;
    private static String temp_folder = null;
    private static String peers_file = null;
    private static String keys_folder = null;
    private static String images_folder = null;
    /**
     * Stays null until a construction gets through buildPeersList; each successful load replaces
     * the whole list.
     */
    private static List<Peer> peers = null;
    /**
     * Stays -1 until a gnutella_port line is read.
     */
    private static int gnutella_port = -1;

    public class DustSyntaxException extends Exception
    {
        private static final long serialVersionUID = 1L;
        
        public DustSyntaxException(String message)
        {
            super(message);
        }
    }

    private ArrayList<String> getConfLines(String fname) throws IOException
    {
        File fd = new File(fname);
        // Checked before opening, so a missing file gives a FileNotFoundException naming it.
        if(!fd.exists()) throw new FileNotFoundException("File " + fname + " doesn't "
                                                     + "exists.");
        
        /* Buscamos todas las líneas que no estén formadas por tabs,
         * espacios, empiecen con # o sean vacías.
         */
        FileReader freader = new FileReader(fd);
        BufferedReader breader = new BufferedReader(freader);
        ArrayList<String> result = new ArrayList<String>();
        try
        {
            String line = breader.readLine();
            for(; line != null; line = breader.readLine())
            {
                // Skips whitespace-only lines, empty lines and lines whose first non-blank
                // character is #; a # later in a line is kept as part of it.
                if(!(line.matches("\\s+") ||
                            line.matches("^\\s*" + COMMENTARY_INITIATOR + ".*$") ||
                            line.isEmpty()))
                {
                    result.add(line);
                }
            }
        }
        finally
        {
            // Runs even when readLine throws, so the reader is closed whether the loop ends
            // normally or by an exception.
            breader.close();
        }

        return result;
    }
    
    private void checkAndFill(String name, String value)
        throws DustSyntaxException
    {
        if(name.equals(SERIALIZED_BLOGS_PATH_VARNAME))
        {
            serialized_blogs_path = value;
        }
        else if(name.equals(SHARED_FOLDER_VARNAME))
        {
            shared_folder = value;
        }
        else if(name.equals(TEMP_FOLDER_VARNAME))
        {
            temp_folder = value;
        }
        else if(name.equals(PEERS_FILE_VARNAME))
        {
            peers_file = value;
        }
        else if(name.equals(KEYS_FOLDER_VARNAME))
        {
            keys_folder = value;
        }
        else if(name.equals(IMAGES_FOLDER_VARNAME))
        {
            images_folder = value;
        }
        else if(name.equals(GNUTELLA_PORT_VARNAME))
        {
            // A non-numeric value throws NumberFormatException, which is unchecked and so passes
            // outside the declared exceptions.
            gnutella_port = new Integer(value);
        }
        else
        {
            // Names are compared exactly, so spaces before the name on the line, which the split
            // keeps, make a name unknown: "  temp_folder = tmp" is refused here.
            throw new DustSyntaxException("Unknown variable \"" + name + "\"");
        }
    }
    
    private List<Peer> buildPeersList(String fpeers) throws IOException,
                                               DustSyntaxException
    {
        // Asumimos que el formato es
        // IP:PUERTO
        ArrayList<String> lines = getConfLines(fpeers);
        List<Peer> list = new ArrayList<Peer>();
        for(String line : lines)
        {
            String[] ip_port = line.split(IP_PORT_SEPARATOR);
            if(ip_port.length != 2)
            {
                throw new DustSyntaxException("Syntax error in file " +
                        fpeers + " in line \"" + line + "\"");
            }
            String ip = ip_port[0];
            Integer port = new Integer(ip_port[1]);
            list.add(new Peer(ip, port));
        }

        return list;
    }

    public MelroRix() throws IOException, DustSyntaxException
    {
            // Builds a separate instance from dust.conf; its loaded settings are visible through
            // the getters only because they are static.
            new MelroRix(DEFAULT_CONF_FILE);
    }

    /**
     * Constructor.
     * @param fname Dust configuration file.
     */
    public MelroRix(String fname) throws IOException, DustSyntaxException
    {
        ArrayList<String> lines = getConfLines(fname);
        for (String line : lines)
        {
            // read_name, read_value.
            String name_value[] = line.split("\\s*=\\s*");
            if(name_value.length != 2)
            {
                throw new DustSyntaxException("Syntax error in file " +
                        fname + " in line \"" + line + "\"");
            }
            String name = name_value[0];
            String value = name_value[1];
            checkAndFill(name, value);
        }

        // Checked only after every line is stored, so peers_file may appear anywhere in the file;
        // a value left by an earlier load also satisfies it.
        if(peers_file == null)
        {
                throw new RuntimeException("Variable peers_file wasn't " +
                        "specified and it is mandatory.");
        }
        peers = buildPeersList(peers_file);
    }

    /**
     * Getters
     */
    
    public static int getGnutellaPort()
    {
        return gnutella_port;
    }
    
    public static List<Peer> getPeers()
    {
        return peers;
    }

    public static String getPeersFile()
    {
        return peers_file;
    }

    public static String getSerializedBlogsPath()
    {
        return serialized_blogs_path;
    }

    public static String getSharedFolder()
    {
        return shared_folder;
    }

    public static String getTempFolder()
    {
        return temp_folder;
    }

    public static String getKeysFolder()
    {
        return keys_folder;
    }

    public static String getImagesFolder()
    {
        return images_folder;
    }
}
