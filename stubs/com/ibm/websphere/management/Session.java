/* Stand-in for the application server's configuration Session: one view of the configuration. */
package com.ibm.websphere.management;

public class Session implements java.io.Serializable
{
}
