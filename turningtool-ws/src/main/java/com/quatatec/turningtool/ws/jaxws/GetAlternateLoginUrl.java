/*
 * Empty JAXB request wrapper for getAlternateLoginUrl in the functions namespace; the call takes
 * no arguments, and its string answer comes back in GetAlternateLoginUrlResponse.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getAlternateLoginUrl", namespace = "http://ws.turningtool.quatatec.com/functions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAlternateLoginUrl", namespace = "http://ws.turningtool.quatatec.com/functions")
public class GetAlternateLoginUrl {
}
