package core;

/**
 * Holds no tests; JUnit reports it as having no runnable methods.
 */
public class UtilTest
{
}
