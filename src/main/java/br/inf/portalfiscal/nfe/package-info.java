/**
 * Puts the JAXB elements of this package, nested ones too, in the NFe namespace.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.nfe;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
