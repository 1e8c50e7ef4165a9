/*
 * Loads a sample configuration and checks every getter. It then writes bad configurations to a
 * scratch file and checks the exact exception each one raises.
 */
package melrorix;

import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class MelroRixTest
{
    @Test
    public void testMelroRix()
    {
        try
        {
            new MelroRix("tests_melrorix/dust.conf");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Assert.fail("Exception during MelroRix initialization.");
        }
        Assert.assertEquals("blogs", MelroRix.getSerializedBlogsPath());
        Assert.assertEquals("shared", MelroRix.getSharedFolder());
        Assert.assertEquals("tmp", MelroRix.getTempFolder());
        Assert.assertEquals("tests_melrorix/peers", MelroRix.getPeersFile());
        Assert.assertEquals("keys", MelroRix.getKeysFolder());
        Assert.assertEquals("images", MelroRix.getImagesFolder());
        Assert.assertEquals(6350, MelroRix.getGnutellaPort());
        // The first peer comes from the peers file named in the configuration, parsed from its
        // host:port line.
        Assert.assertEquals(6351, MelroRix.getPeers().get(0).getPort());
        Assert.assertEquals("127.0.0.1", MelroRix.getPeers().get(0).getAddr().getHostAddress());
    }

    private static void expectRefused(String conf, Class<?> refusal) throws Exception
    {
        FileWriter writer = new FileWriter("tests_melrorix/bad.conf");
        writer.write(conf);
        writer.close();
        try
        {
            new MelroRix("tests_melrorix/bad.conf");
            Assert.fail("Must be refused: " + conf);
        }
        catch(Exception e)
        {
            // Exact class comparison, so a subclass such as NumberFormatException would not count
            // as a RuntimeException refusal.
            Assert.assertEquals(refusal, e.getClass());
        }
    }

    @Test
    public void testUnknownVariableAndMissingPeersFileRefused() throws Exception
    {
        // Refused by checkAndFill on the unknown name, before the peers_file requirement is
        // reached.
        expectRefused("favourite_colour = red\n", MelroRix.DustSyntaxException.class);
        // The settings are shared: forget the peers file that earlier loads read.
        Field peers_file = MelroRix.class.getDeclaredField("peers_file");
        peers_file.setAccessible(true);
        peers_file.set(null, null);
        // A known variable alone now reaches the missing peers_file check, which throws a plain
        // RuntimeException.
        expectRefused("shared_folder = shared\n", RuntimeException.class);
    }
}
