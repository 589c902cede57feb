/*
 * Stands in for the application server's login naming factory: the same context as
 * NamingContextFactory, reached with the principal and credentials.
 */
package org.jboss.security.jndi;

public class LoginInitialContextFactory extends org.jnp.interfaces.NamingContextFactory
{
}
