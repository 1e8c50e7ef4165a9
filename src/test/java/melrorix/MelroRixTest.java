package melrorix;

import org.junit.Assert;
import org.junit.Test;

public class MelroRixTest
{
    /**
     * Loads a fixture file; passes only if the file, including its peers file, parses without any
     * exception.
     */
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
    }
}
