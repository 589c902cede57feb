/* Stand-in for the process manager client's PartnerLinkBindingDescriptor: a partner link and its WSDL location. */
package com.collaxa.cube.rm.suitcase;

public class PartnerLinkBindingDescriptor
{
  private final String m_name;

  private final String m_wsdlLocation;

  public PartnerLinkBindingDescriptor(String name, String wsdlLocation)
  {
    m_name = name;
    m_wsdlLocation = wsdlLocation;
  }

  public String getName()
  {
    return m_name;
  }

  public String getWSDLRuntimeLocation()
  {
    return m_wsdlLocation;
  }
}
