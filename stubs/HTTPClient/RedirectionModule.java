/*
 * Stand-in for the HTTPClient library's RedirectionModule. Its presence in a connection's modules
 * makes the connection follow redirects; HTTPConnection.removeModule takes it out.
 */
package HTTPClient;

public class RedirectionModule
{
}
