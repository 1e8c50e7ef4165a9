package core;

public class BlogTest
{
}
