package prinotec;

/**
 * Base class for custom threads.
 */
public class DustTask extends Thread {

}
