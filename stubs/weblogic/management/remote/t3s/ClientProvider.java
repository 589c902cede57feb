/* Stand-in for the admin server's t3s JMX client provider: the same connection as t3. */
package weblogic.management.remote.t3s;

public class ClientProvider extends weblogic.management.remote.t3.ClientProvider
{
}
